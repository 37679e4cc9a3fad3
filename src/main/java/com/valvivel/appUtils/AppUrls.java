/*
 * Builds nearly every server request URL from the stored base URL, a fixed security key and the
 * current language ID, adding the user ID, time zone and speed unit where a request needs them.
 * These values are read from the application's shared preferences and the user session each time a
 * method runs, so a change to language, base URL or session shows up in the next URL built. Many
 * methods return format templates whose %s slots callers fill in order with String.format, as
 * UserVehicleService does. getDirectionsUrl returns a finished URL for the separate directions
 * service.
 */
package com.valvivel.appUtils;

import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appUtils.userDataUtil.UserSession;
import com.google.android.gms.maps.model.LatLng;

public class AppUrls {

    /**
     * Sent as the securityKey parameter on each request built from the base URL.
     */
    private static final String SECURITY_KEY = "YOUR_SECURITY_KEY";

    public static String getAppBranchesUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getBranches.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=branches";
    }

    public static String getBranchesFlagUrl() {
        // Unlike the other methods, this template does not start with the base URL, and the caller
        // fills both slots. The first slot is joined directly to trackApp/, so its value must end
        // with its own slash.
        return "%strackApp/%s";
    }

    public static String getUiLabelsUrl() {
        // The single %s is the labelFor value, and the other parameters are already filled in.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getLabels.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=label&labelFor=%s";
    }

    public static String getLoginUrl() {
        // The two slots take the user name, then the password hash. The FCM token is read when the
        // template is built, so it is empty if no token has been stored yet.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "logins2.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID()
                + "&request=login&UserName=%s&PasswordHash=%s&gcmRegisterID=" + AlthurayaTrackingApplication.mPref.getFCMToken() + "&platform=android";
    }


    public static String getInfoUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "companyInfo.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=info";
    }

    public static String getSubmitContactUsUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "contactUS.php?securityKey=" + SECURITY_KEY + "&request=contactUs&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&name=%s&phone=%s&email=%s&subject=%s&message=%s&device=Android&ipAddress=%s";
    }

    public static String getVehicleListUrl() {
        // This URL is fully built with no slots: the user ID and speed unit come from the session,
        // and the time zone comes from preferences.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getAllVehicles2.php?securityKey=" + SECURITY_KEY + "&request=userVehicles&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&UserID=" + UserSession.getInstance().getUserID() + "&timeZone=" + AlthurayaTrackingApplication.mPref.getTimeZoneId() + "&speedMeter=" + UserSession.getInstance().getSpeedUnitID();
    }

    public static String getVehicleDetailUrl() {
        // There is one slot, the tracker ID, which sits between the language and time-zone
        // parameters.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getVehicleDetail2.php?securityKey=" + SECURITY_KEY + "&request=vehicleDetail&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&trackerID=%s&timeZone=" + AlthurayaTrackingApplication.mPref.getTimeZoneId() + "&speedMeter=" + UserSession.getInstance().getSpeedUnitID();
    }

    public static String getDoActionUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "doAction.php?securityKey=" + SECURITY_KEY + "&request=action&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&trackerID=%s&action=%s";
    }

    public static String getVehicleHistoryUrl() {
        // The five slots in order are tracker ID, start date, end date, alarm type and replay
        // type. getTripHistoryUrl builds exactly the same string.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getVehicleTrips2.php?securityKey=" + SECURITY_KEY + "&request=routeReplay&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID()
                + "&trackerID=%s&startDate=%s&endDate=%s&alarmType=%s&replayType=%s&timeZone=" + AlthurayaTrackingApplication.mPref.getTimeZoneId() + "&speedMeter=" + UserSession.getInstance().getSpeedUnitID();
    }

    public static String getLogoutUrl() {
        // There are no slots; the GCM record ID is read from the session when the URL is built.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "logout.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=logout&gcmRecordID="
                + UserSession.getInstance().getGcmRecordID();
    }

    public static String getAlarmUrl() {
        // This URL is fully built. Unlike the vehicle list, it sends the user ID under the
        // lowercase name userID.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getAlarms.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=alarmList&userID=" + UserSession.getInstance().getUserID();
    }

    public static String getTripHistoryUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getVehicleTrips2.php?securityKey=" + SECURITY_KEY + "&request=routeReplay&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID()
                + "&trackerID=%s&startDate=%s&endDate=%s&alarmType=%s&replayType=%s&timeZone=" + AlthurayaTrackingApplication.mPref.getTimeZoneId() + "&speedMeter=" + UserSession.getInstance().getSpeedUnitID();
    }

    public static String getAlertsUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getAlerts.php?securityKey=" + SECURITY_KEY + "&request=alerts&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&UserID="
                + UserSession.getInstance().getUserID() + "&timeZone=" + AlthurayaTrackingApplication.mPref.getTimeZoneId() + "&speedMeter=" + UserSession.getInstance().getSpeedUnitID()
                + "&alertType=%s&startRecord=%s&recordPerPage=%s&trackerID=%s&search=%s";
    }

    public static String getReadAlertsUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "readAlerts.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=readalert&userID="
                + UserSession.getInstance().getUserID() + "&alertsIDs=%s";
    }

    public static String getDeleteAlertsUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "deleteAlerts.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=deletealert&userID="
                + UserSession.getInstance().getUserID() + "&alertsIDs=%s";
    }

    public static String getReportsUrl() {
        // The four slots in order are report type, tracker ID, start date and end date. geoFenceID
        // is fixed at 0, and the user ID is appended last.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getReports.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID()
                + "&request=report&reportType=%s&trackerID=%s&startDate=%s&endDate=%s&speedMeter=" + UserSession.getInstance().getSpeedUnitID() + "&timeZone=" + AlthurayaTrackingApplication.mPref.getTimeZoneId()
                + "&geoFenceID=0&userID=" + UserSession.getInstance().getUserID();
    }

    public static String getTimeZoneUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getTimeZone2.php?securityKey=" + SECURITY_KEY + "&request=timeZoneList&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID();
    }

    public static String getUpdateSettingUrl() {
        // The two slots are split by the user ID: setting type comes first, then value.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "updateSetting2.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID()
                + "&request=updateSettings&settingType=%s&userID=" + UserSession.getInstance().getUserID() + "&value=%s";
    }

    public static String getSpeedMeterUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getSpeedMeter2.php?securityKey=" + SECURITY_KEY + "&request=getSpeedUnits&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID();
    }

    public static String getLanguageListUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getLanguages.php?securityKey=" + SECURITY_KEY + "&request=langList&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID();
    }


    public static String getAllMaintenanceTasksUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getAllMaintenanceTasks.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID()
                + "&timeZone=" + AlthurayaTrackingApplication.mPref.getTimeZoneId() + "&request=getMTasks&UserID=" + UserSession.getInstance().getUserID();
    }

    public static String getEditTaskUrl() {
        // There is one slot, the maintenance task ID to load.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "loadAddTask.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID()
                + "&timeZone=" + AlthurayaTrackingApplication.mPref.getTimeZoneId() + "&request=loadAddTask&userID=" + UserSession.getInstance().getUserID() + "&mTaskID=%s";
    }

    public static String getAddUpdateTaskUrl() {
        // The ten slots in order are vehicle ID, task type ID, name, description, nature, km,
        // date, alert type, send-to and task ID. A missing or reordered argument shifts every
        // later field.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "addUpdateMaintenanceTask.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID()
                + "&timeZone=" + AlthurayaTrackingApplication.mPref.getTimeZoneId() + "&request=AUTask&userID=" + UserSession.getInstance().getUserID()
                + "&vehicleID=%s&taskTypeID=%s&taskName=%s&taskDescription=%s&taskNature=%s&km=%s&date=%s&alertType=%s&sendto=%s&mTaskID=%s";
    }

    public static String getDeleteTaskUrl() {
        // There is one slot, the task ID, and no user ID is sent.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "deleteMaintenanceTask.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=deleteMTask&mTaskID=%s";
    }

    public static String getTaskNotificationsUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getTaskNotifications.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=getTNotifications&UserID=" + UserSession.getInstance().getUserID();
    }

    public static String getPoiListUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getPOIList.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=getPOI&UserID=" + UserSession.getInstance().getUserID();
    }

    public static String getLoadAddPOIUrl() {
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "loadAddPOI.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=loadAddPOI&userID=" + UserSession.getInstance().getUserID() + "&poiID=%s";
    }

    public static String getUpdatePOIUrl() {
        // The eight slots in order are POI type ID, name, description, latitude, longitude,
        // radius, keywords and POI ID.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "addUpdatePOI.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=AUPOI&userID=" + UserSession.getInstance().getUserID() +
                "&poiTypeID=%s&poiName=%s&poiDescription=%s&latitude=%s&longitude=%s&radius=%s&keywords=%s&poiID=%s";
    }

    public static String getDeletePoiUrl() {
        // There is one slot, the POI ID; as with task deletion, no user ID is included.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "deletePOI.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=deletePOI&poiID=%s";
    }

    /**
     * Joins origin and destination as latitude,longitude pairs after the stored directions prefix
     * and the json output name. For example, origin (10.5, 20.25) and destination (11.0, 21.0)
     * give the prefix followed by json?origin=10.5,20.25&destination=11.0,21.0&sensor=false.
     * Coordinates use Java's default double text, so whole degrees print with .0.
     */
    public static String getDirectionsUrl(LatLng origin, LatLng dest) {

        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;


        // Sensor enabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = AlthurayaTrackingApplication.mPref.getDirectionsUrl() + output + "?" + parameters;

        return url;
    }

    /**
     * The caller fills four slots. userID and platform=android are already built in, so the first
     * two fields in the comment below need no arguments.
     */
    public static String getFollowUpVehicleUrl() {
        //UserID, Platform, VehicleID, Ignition, FuID, DeviceToken
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "addDeleteFollowUp.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=followup&userID=" + UserSession.getInstance().getUserID() + "&platform=android&vehicleID=%s&ignition=%s&fuID=%s&deviceToken=%s";
    }

    public static String getGeoFenceUrl() {

        // The three slots in order are start record, records per page and search text. VehicleID
        // is fixed at 0.
        return AlthurayaTrackingApplication.mPref.getBaseUrl() + "getGFenceNotifications.php?securityKey=" + SECURITY_KEY + "&lang=" + AlthurayaTrackingApplication.mPref.getLanguageID() + "&request=getGFNoti&UserID=" + UserSession.getInstance().getUserID() + "&VehicleID=0&startRecord=%s&recordPerPage=%s&search=%s";
    }

}
