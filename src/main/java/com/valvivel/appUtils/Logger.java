/*
 * Writes messages at error level under Constants.LOG_TAG, but only while isDebugLog is true.
 */
package com.valvivel.appUtils;

import android.util.Log;

public class Logger {

    private static boolean isDebugLog = false;


    public static void log(String message) {
        if (isDebugLog) {
            Log.e(Constants.LOG_TAG, message);
        }
    }
}
