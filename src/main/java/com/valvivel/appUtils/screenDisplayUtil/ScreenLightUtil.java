/*
 * Singleton wrapper that adds or clears the keep-screen-on flag on an activity's window. The flag
 * holds only while that window is visible, and clearKeepScreenAlive removes it.
 */
package com.valvivel.appUtils.screenDisplayUtil;

import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

/**
 * Utils to handle Screen on/off
 */
public class ScreenLightUtil {

    private static ScreenLightUtil instance = null;

    private ScreenLightUtil(){}

    public static ScreenLightUtil getInstance(){
        if (instance == null) instance = new ScreenLightUtil();
        return instance;
    }

    /**
     * Keep screen on
     * @param act
     */
    public void keepScreenAlive(FragmentActivity act){
        if (act != null){
            // A null activity is ignored, so callers need not check it first.
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Clear Keep screen alive
     * @param act
     */
    public void clearKeepScreenAlive(FragmentActivity act){
        if (act != null){
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
