/*
 * Holds trip history by key: the reply's data object maps each key to a day summary with totals
 * and its trips, and each trip carries its recorded signal points. The whole tree implements
 * Serializable and is shared through getInstance and setModel. Values stay as strings exactly as
 * received, except the code.
 */
package com.valvivel.appDataModels;

import com.valvivel.appDataModels.AppUiDataModels.UiHistoryModel;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TripHistoryModel implements Serializable
{
    private static TripHistoryModel _instance = null;

    public static TripHistoryModel getInstance()
    {
        if (_instance == null)
        {
            _instance = new TripHistoryModel();
        }
        return _instance;
    }

    public void setModel(TripHistoryModel _obj)
    {
        _instance = _obj;
    }

    public Response response;

    public TripHistoryModel()
    {
        response = new Response();
    }

    public class Response implements Serializable
    {
        /**
         * code is an int here, where the other replies in this package keep it as a string.
         */
        public int code;
        public String message;
        /**
         * JSON object keys become the map keys; HashMap keeps no order, so iterating it does not
         * follow the reply's order.
         */
        @SerializedName("data")
        public HashMap<String, TripsDetail> tripMap;
        public UiHistoryModel labels;

        public Response()
        {
            tripMap = new HashMap<>();
            labels = new UiHistoryModel();
        }
    }

    /**
     * Inner classes hold a reference to the enclosing TripHistoryModel, so serializing any of them
     * also writes that outer object, which works because the outer class implements Serializable
     * too.
     */
    public class TripsDetail implements Serializable
    {
        public String date;
        public String totalDriveTime;
        public String distanceTraveled;
        public String averageSpeed;
        public String maxSpeed;
        public String totalTrip;
        public String totalStopTime;
        @SerializedName("trips")
        public ArrayList<TripData> tripDataList;

        public TripsDetail()
        {
            tripDataList = new ArrayList<>();
        }
    }


    /**
     * Wraps a single Trip under the JSON key Trip; the constructor gives it an empty Trip until
     * parsing fills it.
     */
    public class TripData implements Serializable
    {
        @SerializedName("Trip")
        public Trip mTrip;

        public TripData()
        {
            mTrip = new Trip();
        }
    }

    public class Trip implements Serializable
    {
        public String maximumSpeed;
        public String minimumSpeed;
        public String averageSpeed;
        public String driveTime;
        public String driveTimeinSeconds;
        public String distanceTravel;
        public String endTime;
        public String startTime;
        public String endLatitude;
        public String startLatitude;
        public String startLongitude;
        public String endLongitude;
        @SerializedName("tripSignal")
        public ArrayList<TripSignal> mTripSignals;

        public Trip()
        {
            mTripSignals = new ArrayList<>();
        }
    }

    /**
     * One recorded signal point; Latitute and Langtitute bind to JSON keys spelled exactly as
     * these field names.
     */
    public class TripSignal implements Serializable
    {
        public String Langtitute;
        public String Speed;
        public String Mileage;
        public String Engine;
        public String AlarmTitle;
        public String Time;
        public String tripNumber;
        public String trackerID;
        public String trackerName;
        public String Latitute;
        public String NumberPlate;

    }


}
