/*
 * Holds an over-speed report in a lazily created shared instance: a list of dates, each with that
 * date's speeding episodes, plus column labels. Each episode records its tracker, start and end
 * coordinates, addresses, speeds and times, and a maximum speed, all kept as strings exactly as
 * received.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OverSpeedReportModel
{
    private static OverSpeedReportModel instance = null;

    public static OverSpeedReportModel getInstance()
    {
        if (instance == null)
        {
            instance = new OverSpeedReportModel();

        }
        return instance;
    }

    public void setModel(OverSpeedReportModel model)
    {
        instance = model;
    }

    public Response response;

    public OverSpeedReportModel()
    {
        response = new Response();
    }

    public class Response
    {
        public String code;
        public String message;
        /**
         * The JSON data array maps to reportDataList, and each date's datewiseData array maps to
         * dateWiseData.
         */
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

        public String TrackerName;
        public String startCoordinates;
        public String startingAddress;
        public String startingSpeed;
        public String startTime;
        public String maxSpeed;
        public String endCoordinates;
        public String endingAddress;
        public String endingSpeed;
        public String endTime;
    }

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
     * Labels are bound to JSON keys by field name, so renaming a field here stops that label from
     * being filled.
     */
    public class Labels
    {
        public String pageTitle;
        public String TrackerName;
        public String startCoordincates;
        public String startingAddress;
        public String startingSpeed;
        public String startingTime;
        public String maxSpeed;
        public String endCoordincates;
        public String endingAddress;
        public String endingSpeed;
        public String endingTime;


    }

}
