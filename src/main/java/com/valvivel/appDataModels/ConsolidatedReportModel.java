/*
 * Holds the shared consolidated report, filled by Gson with the JSON key data feeding
 * reportDataList. Each entry has a date and a nested block of durations, ignition times, mileage
 * and maximum speed, and the report also carries its labels and speed and mileage units.
 * getInstance lazily creates an empty model, and setModel replaces the shared one.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ConsolidatedReportModel {

    private static ConsolidatedReportModel instance = null;

    public static ConsolidatedReportModel getInstance() {
        if (instance == null) {
            instance = new ConsolidatedReportModel();
        }
        return instance;
    }

    public void setModel(ConsolidatedReportModel obj) {
        instance = obj;
    }

    public Response response;

    public ConsolidatedReportModel() {
        response = new Response();
    }

    public class Response {
        public String code;
        public String message;
        @SerializedName("data")
        public ArrayList<ReportData> reportDataList;
        public Labels labels;

        public Response() {
            reportDataList = new ArrayList<>();
            labels = new Labels();
        }
    }

    public class ReportData {
        public String date;
        /**
         * Maps the JSON key datewiseData to this field. The constructor's empty block keeps the
         * field non-null when a ReportData is created with new.
         */
        @SerializedName("datewiseData")
        public DateWiseData dateWiseData;

        public ReportData() {
            dateWiseData = new DateWiseData();
        }
    }

    public class DateWiseData {
        public String movingDuration;
        public String stopDuration;
        public String lastIgnition;
        public String firstIgnition;
        public String mileageTravel;
        public String maxSpeed;
        public String idleDuration;
    }

    public class Labels {
        public String pageTitle;
        public String date;
        public String stopDuration;
        public String idleDuration;
        public String movementDuration;
        public String maximumSpeed;
        public String distanceTravel;
        public String firstIgnition;
        public String lastIgnition;
        public String speedUnit;
        public String mileageUnit;
    }
}
