/*
 * Declares one no-argument callback for a back press that is handled at page level.
 */
package com.valvivel.appInterfaces;

public interface OnPagerViewBackPressListener {

    void onPageBackPress();

}
