/*
 * Declares one no-argument callback for a back press that comes from the toolbar.
 */
package com.valvivel.appInterfaces;

public interface ToolbarBackPressListener {
    void onToolbarBackPress();
}
