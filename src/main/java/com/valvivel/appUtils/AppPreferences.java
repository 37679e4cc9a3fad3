/*
 * Persists app settings and session data in one private SharedPreferences file, with one key per
 * value. Typed getters fall back to fixed defaults when nothing is stored. Every setter writes
 * through the shared editor and calls commit, so the value is written before the call returns. The
 * user model is stored as a Gson JSON string and rebuilt on read, and badge counts are kept as
 * strings rather than numbers.
 */
package com.valvivel.appUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvivel.appDataModels.UserModel;
import com.google.gson.Gson;

public class AppPreferences {

    private static final String LANGUAGE_ID_KEY = "lan_id_key";
    private static final String BASE_URL_KEY = "baseUrlKey";
    private static final String DIRECTIONS_URL_KEY = "directionsUrlKey";
    private static final String MAIN_ACT_DIRECTION_KEY = "main_direction_key";
    private static final String USER_MODEL_KEY = "user_model_key";
    private static final String REMEMBER_KEY = "remember_key";
    private static final String GCM_ID_KEY = "gcmIdKey";
    private static final String MAP_TYPE_KEY = "map_type_key";
    private static final String TIME_ZONE_ID_KEY = "time_zone_id_key";
    private static final String SPEED_UNIT_ID_KEY = "speed_unit_id_key";
    private static final String NOTIFICATION_FOR_KEY = "forWhat";
    private static final String SHARED_NAME = "com.trackingApp";
    private static final String LANGUAGE_CHANGE_KEY = "lang_change_key";
    private static final String FCM_TOKEN_KEY = "fcm_token_key";
    private static final String ALERT_BADGES_KEY = "alert_badge_key";
    private static final String GEOFENCE_BADGE_KEY = "geofence_badge_key";
    private static final String TASK_BADGE_KEY = "task_badge_key";
    private static final String ALERT_NAVIGATION_KEY = "alert_navigation_key";

    private SharedPreferences appSharedPrefs;
    /**
     * The editor is static, so constructing another instance replaces the editor that every
     * instance writes through. All instances open the same file name, so writes still land in the
     * same store.
     */
    public static SharedPreferences.Editor prefsEditor;

    /*Constructor*/
    public AppPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        appSharedPrefs = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        prefsEditor = appSharedPrefs.edit();
    }

    public void setBaseUrl(String url) {
        prefsEditor.putString(BASE_URL_KEY, url).commit();
    }

    public String getBaseUrl() {
        // This default applies when no base URL has been stored. AppUrls appends script names such
        // as getBranches.php straight onto this value, so it must end with a slash.
        return appSharedPrefs.getString(BASE_URL_KEY, "http://app.backend.example/");
    }

    public void setDirectionsUrl(String url) {
        prefsEditor.putString(DIRECTIONS_URL_KEY, url).commit();
    }

    public String getDirectionsUrl() {
        // The default ends in directions/ because AppUrls.getDirectionsUrl appends the output
        // format straight after it.
        return appSharedPrefs.getString(DIRECTIONS_URL_KEY, "https://maps.googleapis.com/maps/api/directions/");
    }

    public void setLanguageID(String languageID) {
        prefsEditor.putString(LANGUAGE_ID_KEY, languageID).commit();
    }

    public String getLanguageID() {
        return appSharedPrefs.getString(LANGUAGE_ID_KEY, "1");
    }

    public void setMainActivityDirection(String langDirection) {
        prefsEditor.putString(MAIN_ACT_DIRECTION_KEY, langDirection).commit();
    }

    public String getMainActivityDirection() {
        return appSharedPrefs.getString(MAIN_ACT_DIRECTION_KEY, "");
    }

    public void setUserModel(UserModel userModel) {
        Gson gson = new Gson();
        // Gson renders a null model as the text null, and the leading empty string keeps a null
        // result as that same text. The check below then stores an empty string in its place.
        String userModelStr = "" + gson.toJson(userModel, UserModel.class);
        if(userModelStr.equalsIgnoreCase("null")){
            userModelStr = "";
        }
        prefsEditor.putString(USER_MODEL_KEY, userModelStr).commit();
    }

    public UserModel getUserModel() {
        Gson gson = new Gson();
        String userModeStr = appSharedPrefs.getString(USER_MODEL_KEY, "");
        // Gson returns null for an empty string, which is both the default when nothing was saved
        // and what a null model was saved as.
        UserModel userModel = gson.fromJson(userModeStr, UserModel.class);
        if(userModel == null) {
            // Falls back to the UserModel singleton instead of returning null.
            userModel = UserModel.getInstance();
        }
        return userModel;
    }

    public void setRememberLogin(boolean rememberLogin) {
        prefsEditor.putBoolean(REMEMBER_KEY, rememberLogin).commit();
    }

    public boolean isRememberLogin() {
        return appSharedPrefs.getBoolean(REMEMBER_KEY, false);
    }

    public void setMapType(int mapType) {
        prefsEditor.putInt(MAP_TYPE_KEY, mapType).commit();
    }

    public int getMapType() {
        return appSharedPrefs.getInt(MAP_TYPE_KEY, 1);
    }

    public String getTimeZoneId() {
        // The ID is returned as text, and AppUrls sends it unchanged as the timeZone parameter.
        return appSharedPrefs.getString(TIME_ZONE_ID_KEY, "232");
    }

    public void setTimeZoneId(String timeZoneId) {
        prefsEditor.putString(TIME_ZONE_ID_KEY, timeZoneId).commit();
    }

    public void setSpeedUnitId(String speedUnitId) {
        prefsEditor.putString(SPEED_UNIT_ID_KEY, speedUnitId).commit();
    }

    public String getSpeedUnitId() {
        return appSharedPrefs.getString(SPEED_UNIT_ID_KEY, "1");
    }

    public boolean isLanguageChange() {
        return appSharedPrefs.getBoolean(LANGUAGE_CHANGE_KEY, false);
    }
    public void setLanguageChange(boolean change) {
        prefsEditor.putBoolean(LANGUAGE_CHANGE_KEY, change).commit();
    }

    public void setFCMToken(String firebaseId) {
        prefsEditor.putString(FCM_TOKEN_KEY, firebaseId).commit();
    }

    public String getFCMToken() {
        return appSharedPrefs.getString(FCM_TOKEN_KEY, "");
    }

    public void setAlertBadgesCount(String badges) {
        prefsEditor.putString(ALERT_BADGES_KEY, badges).commit();
    }

    public String getAlertBadgesCount() {
        // Badge counts default to an empty string, not "0", so callers must handle an empty value
        // before parsing it as a number.
        return appSharedPrefs.getString(ALERT_BADGES_KEY, "");
    }

    public void setGeoFenceBadgesCount(String badges) {
        prefsEditor.putString(GEOFENCE_BADGE_KEY, badges).commit();
    }

    public String getGeoFenceBadgesCount() {
        return appSharedPrefs.getString(GEOFENCE_BADGE_KEY, "");
    }

    public void setTaskBadgesCount(String badges) {
        prefsEditor.putString(TASK_BADGE_KEY, badges).commit();
    }

    public String getTaskBadgesCount() {
        return appSharedPrefs.getString(TASK_BADGE_KEY, "");
    }

    public void setAlertFromDashboard(boolean alertFromDashboard) {
        prefsEditor.putBoolean(ALERT_NAVIGATION_KEY, alertFromDashboard).commit();
    }


    public boolean getAlertFromDashboard() {
        return appSharedPrefs.getBoolean(ALERT_NAVIGATION_KEY, false);
    }

}
