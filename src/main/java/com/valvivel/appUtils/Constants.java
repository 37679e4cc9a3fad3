/*
 * Holds fixed values shared across the app: a permission request code, dialog dim amount and
 * spinner speed, log tag, navigation markers, status codes, an image extension and the label-group
 * names in UiLabels.
 */
package com.valvivel.appUtils;

public class Constants {

    public static final int APP_PERMISSIONS_CALLBACK = 14;
    public static float DIM_AMOUNT = 0.6f;
    public static final String LOG_TAG = "Vehicle Tracking ::: ";
    public static String FROM_LOGIN = "from_login";
    public static String FROM_SPLASH = "from_splash";
    public static float SPIN_SPEED = 5f;
    /**
     * Same string as the private key of the same name in AppPreferences.
     */
    public static String NOTIFICATION_FOR_KEY = "forWhat";
    public static String SPACE = " ";
    public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
    public static final int INTERNET_FAILURE = 101;
    /**
     * Equals the HTTP OK status code.
     */
    public static final int STATUS_OK = 200;
    public static String FLAG_IMAGE_EXT = ".png";
    /**
     * The filled circle character U+25CF.
     */
    public static final String BULLET_UNICODE = "\u25CF";


    public static class UiLabels {
        public static String FOR_LOGIN = "login";
        public static String FOR_SETTINGS = "settings";
        public static String FOR_CONTACT_US = "contactUs";
        public static String FOR_DASHBOARD = "dashboard";
        public static String FOR_TIMEZONE = "timeZone";
        public static String FOR_SPEED_METER = "speedMeter";
        public static String FOR_LANGUAGE = "language";
        public static String FOR_ALARM = "alarmsList";
        public static String FOR_REPORT = "report";
        public static String FOR_MAINTENENCE = "maintenance";

    }


}
