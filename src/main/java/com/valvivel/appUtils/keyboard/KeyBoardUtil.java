/*
 * Static relay that forwards keyboard shown and hidden events to one registered listener. With no
 * listener set, both send methods do nothing. Registering a new listener replaces the earlier one,
 * and passing null unregisters it.
 */
package com.valvivel.appUtils.keyboard;

/**
 * This class passes keyboard shown/hidden events to a registered listener
 */

public class  KeyBoardUtil {
    /**
     * Only one listener at a time; it is called on whatever thread calls the send methods.
     */
    private static KeyBoardCallBackListener sKeyBoardCallBackListener;

    public static void setKeyBoardCallBackListener(KeyBoardCallBackListener keyBoardCallBackListener) {
        sKeyBoardCallBackListener = keyBoardCallBackListener;
    }

    public static void sendKeyBoardShownBroadcast(){
        if (sKeyBoardCallBackListener != null){
            sKeyBoardCallBackListener.showHideKeyboard(true);
        }
    }

    public static void sendKeyBoardHideBroadcast(){
        if (sKeyBoardCallBackListener != null){
            sKeyBoardCallBackListener.showHideKeyboard(false);
        }
    }
}
