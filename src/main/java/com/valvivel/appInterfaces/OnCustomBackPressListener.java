/*
 * Declares one no-argument callback that an implementer uses to handle a back press itself.
 */
package com.valvivel.appInterfaces;

public interface OnCustomBackPressListener {
    void onCustomBackPress();
}
