/*
 * Holds a vehicle list, the screen labels and a refresh interval behind one lazily created shared
 * instance. The JSON "data" array becomes vehicleList. Vehicle is a static nested class, so it can
 * be created and serialized without an enclosing model object. Each Vehicle holds the parsed text
 * fields next to a Google Maps Marker and two int counters, on the same object.
 */
package com.valvivel.appDataModels;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class UserVehiclesModel {

    private static UserVehiclesModel _instance = null;

    public Response response = new Response();

    //region response inner
    public class Response {

        public String message;
        public int code = 0;

        /**
         * An int, 0 on a model made with new.
         */
        public int refreshInterval = 0;
        public Labels labels = new Labels();

        /**
         * Parsed from the "data" array. It is empty rather than null on a model made with new.
         */
        @SerializedName("data")
        public ArrayList<Vehicle> vehicleList = new ArrayList<>();

    }
    //endregion

    //region vehicle inner
    public static class Vehicle implements Serializable{

        public String TRACKER_GUID;
        public String AlarmTitle;
        public String TrackerName;
        public String Description;
        public String DateTime;
        public String Date;
        public String Time;
        public String Alert;
        public String IMEI;
        public String SIMM;
        public String Engine;
        public String Latitute;
        public String Langtitute;
        public String Speed;
        public String Mileage;
        public String status;
        public String NumberPlate;
        public String CreatedDate;
        public String address;
        public String poi;
        public String disabled;
        /**
         * A Google Maps Marker kept on the same object as the parsed vehicle fields.
         */
        public Marker marker;
        public int idle = 0;
        public int moving = 0;

    }
    //endregion

    //region labels inner
    public class Labels {

        public String pageTitle;
        public String routeReplay;
        public String pageTitleRouteReplay;

        public String pageTitleMonitorVehicles;
        public String date;
        public String turnOn;
        public String stopOnly;


        public String turnOff;
        public String startOnly;
        public String areYouSure;
        public String all;

        public String followUPTitle;
        public String followUPDetail;
        public String disabled;
        public String idleOnly;
        public String numberPlate;
        public String address;

        public String status;
        public String trackerName;
        public String time;
        public String speed;
        public String mileage;
        public String ignition;
        public String movingOnly;
        public String trackertime;

        public String TimeZone;
        public String speedUnit;
        public String mileageUnit;


    }
    //endregion

    public static UserVehiclesModel getInstance() {
        if (_instance == null) {
            _instance = new UserVehiclesModel();
        }
        return _instance;
    }

    /**
     * Replaces the shared instance wholesale. Vehicles and markers held by the previous instance
     * are not carried over.
     */
    public void setModel(UserVehiclesModel _obj) {
        _instance = _obj;
    }

}
