/*
 * Plain holder for the alerts screen's text labels and an unread count, used as the labels field
 * of the unread alerts response; it has no logic.
 */
package com.valvivel.appDataModels.AppUiDataModels;

public class UiAlertsLabelModel {

    public String pageTitle;
    public String unreadAlerts;
    public String readAlerts;

    public String loadMore;

    public String search;
    public String allAlerts;
    public String deleteAlerts;
    public String sureMsg;
    public String yes;
    public String no;

    public String Delete;


    public String trackerName;
    public String speed;
    public String ignition;
    public String TimeZone;
    public String speedUnit;
    public String trackertime;

    /**
     * An int counter, not label text; it is 0 until something sets it.
     */
    public int totalUnread = 0;
}
