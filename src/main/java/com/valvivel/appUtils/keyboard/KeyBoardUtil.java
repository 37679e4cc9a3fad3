package com.valvivel.appUtils.keyboard;

/**
 * This class passes keyboard shown/hidden events to a registered listener
 */

public class  KeyBoardUtil {
    /**
     * Only one listener is held; registering another replaces it, and passing null stops delivery.
     */
    private static KeyBoardCallBackListener sKayBoardCallBackListener;

    public static void setKayBoardCallBackListener(KeyBoardCallBackListener kayBoardCallBackListener) {
        sKayBoardCallBackListener = kayBoardCallBackListener;
    }

    /**
     * Does nothing when no listener is registered.
     */
    public static void sendKeyBoardShownBroadcast(){
        if (sKayBoardCallBackListener != null){
            sKayBoardCallBackListener.showHideKeyboard(true);
        }
    }

    public static void sendKeyBoardHideBroadcast(){
        if (sKayBoardCallBackListener != null){
            sKayBoardCallBackListener.showHideKeyboard(false);
        }
    }
}
