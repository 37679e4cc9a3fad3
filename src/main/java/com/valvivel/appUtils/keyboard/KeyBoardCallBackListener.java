/*
 * Callback told true when the keyboard is shown and false when hidden.
 */
package com.valvivel.appUtils.keyboard;

public interface KeyBoardCallBackListener {
     void showHideKeyboard(boolean isShown);
}
