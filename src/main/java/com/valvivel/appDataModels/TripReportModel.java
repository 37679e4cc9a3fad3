/*
 * Holds one trip report behind a lazily created shared instance: per-key trip summaries, each with
 * its own list of trips, plus the screen's labels. The JSON "data" object becomes tripMap, keyed
 * by its property names, and each entry's "trips" array becomes tripDataList. Every class here
 * implements Serializable. The nested classes are non-static, so serializing any of their objects
 * also serializes the enclosing object it belongs to.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TripReportModel implements Serializable{

    private static TripReportModel _instance = null;

    public Response response = new Response();

    //region response inner
    public class Response implements Serializable {

        public String message;
        public int code = 0;
        public Labels labels = new Labels();

        /**
         * Keys are the property names of the "data" object. A HashMap keeps no order, so iterating
         * it need not follow the order those keys had in the JSON.
         */
        @SerializedName("data")
        public HashMap<String, TripsDetail> tripMap = new HashMap<>();

    }
    //endregion

    //region TripsDetail inner
    public class TripsDetail implements Serializable{

        public String date;
        public String totalTrips;
        public String driveTime;
        public String stopTime;
        public String averageSpeed;
        public String maxSpeed;
        public String distanceTraveled;


        /**
         * Filled from the entry's "trips" array. It is empty rather than null on a TripsDetail
         * made with new.
         */
        @SerializedName("trips")
        public ArrayList<Trip> tripDataList = new ArrayList<>();

    }
    //endregion TripsDetail inner

    //region Trip inner

    public class Trip implements Serializable {

        public String startLatitude;
        public String startLongitude;
        public String startTime;
        public String endLatitude;
        public String endLongitude;
        public String endTime;
        public String driveTime;
        public String driveTimeinSeconds;
        public String averageSpeed;
        public String maximumSpeed;
        public String minimumSpeed;
        public String distanceTravel;

    }
    //endregion Trip inner

    //region Labels inner

    public class Labels implements Serializable {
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

    //endregion Labels inner

    public static TripReportModel getInstance() {
        if (_instance == null) {
            _instance = new TripReportModel();
        }
        return _instance;
    }

    /**
     * Replaces the shared instance. Earlier getInstance results still refer to the replaced
     * report.
     */
    public void setModel(TripReportModel _obj) {
        _instance = _obj;
    }
}
