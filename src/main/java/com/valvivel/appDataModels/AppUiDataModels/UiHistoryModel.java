/*
 * Serializable holder for the history screen's text labels, with the same fields as
 * TripReportModel's Labels. It has no logic; Serializable lets the whole object go through Java
 * serialization.
 */
package com.valvivel.appDataModels.AppUiDataModels;

import java.io.Serializable;

public class UiHistoryModel implements Serializable {

    public String pageTitle;
    public String numberPlate;
    public String trackerName;
    public String speed;
    public String ignition;
    public String mileage;
    public String trackertime;
    public String TimeZone;
    public String speedUnit;
    public String mileageUnit;
    public String StartTime;
    public String endTime;
    public String status;
    public String totalTrips;
    public String driveTime;
    public String stopTime;
    public String averageSpeed;
    public String maximumSpeed;
    public String distanceTravel;

}
