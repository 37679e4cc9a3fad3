/*
 * Holds a geofence report in a lazily created shared instance that setModel can replace: a list of
 * days, each carrying that day's fence events, plus column labels. The JSON data array fills
 * reportDataList, and each day's datewiseData array fills dateWiseData.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeoFenceReportModel
{
    private static GeoFenceReportModel instance = null;

    public static GeoFenceReportModel getInstance()
    {
        if (instance == null)
        {
            instance = new GeoFenceReportModel();

        }
        return instance;
    }

    public void setModel(GeoFenceReportModel model)
    {
        instance = model;
    }

    public Response response;

    public GeoFenceReportModel()
    {
        response = new Response();
    }

    public class Response
    {
        public String code;
        public String message;
        @SerializedName("data")
        public ArrayList<ReportData> reportDataList;
        public Labels labels;
        public Response()
        {
            reportDataList = new ArrayList<>();
            labels = new Labels();
        }

    }


    public class DateWiseData
    {
        public String numberPlate;
        public String FenceName;
        public String TrackerName;
        public String datetime;
        public String fenceType;
    }

    /**
     * Groups event rows by date; the list starts empty, so a day without events can still be
     * iterated.
     */
    public class ReportData
    {
        public String date;
        @SerializedName("datewiseData")
        public ArrayList<DateWiseData> dateWiseData;

        public ReportData()
        {
            dateWiseData = new ArrayList<>();
        }
    }


    /**
     * Header texts are filled from the reply's labels object by matching field names; nothing here
     * computes them.
     */
    public class Labels
    {
        public String numberPlate;
        public String vehicleName;
        public String fenceName;
        public String trackerName;
        public String alertType;
        public String pageTitle;
        public String date;
    }

}
