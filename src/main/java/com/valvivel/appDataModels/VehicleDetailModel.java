/*
 * Holds vehicle detail records and the detail screen's labels, including a list of report types,
 * behind one lazily created shared instance. The JSON "data" array becomes vehicleDetail.
 * appendList takes the first vehicle of another parsed model and adds it to the shared list unless
 * that same object is already there. The model, Response, Labels and ReportsType are Serializable,
 * and Vehicle is static, so it serializes without an enclosing model.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class VehicleDetailModel implements Serializable {

    private static VehicleDetailModel _instance = null;

    public Response response = new Response();

    //region response inner
    public class Response implements Serializable{

        public String message;
        public int code = 0;

        public Labels labels = new Labels();

        /**
         * Parsed from the "data" array and extended by appendList.
         */
        @SerializedName("data")
        public ArrayList<Vehicle> vehicleDetail = new ArrayList<>();

    }
    //endregion

    //region vehicle inner
    public static class Vehicle implements Serializable{

        public String TRACKER_GUID;
        public String AlarmTitle;
        public String TrackerName;
        public String Description;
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
        public String speedUnit;
        public int refreshInterval;

        public String ign;

    }
    //endregion


    //region reportType Inner

    public class ReportsType implements Serializable {
        public String id;
        public String type;
    }
    //endregion reportType Inner

    //region labels inner
    public class Labels implements Serializable {
        public String optionTitle;

        public String historyTab;
        public String trackingTab;
        public String alertsTab;

        public String cutOilElectricity;
        public String restoreOilElectricity;

        public String yes;
        public String no;

        public String ignition;
        public String mileage;
        public String trackertime;
        public String speedUnit;
        public String mileageUnit;

        public String trackerName;
        public String speed;
        public String status;

        public String gpsOffTitle;
        public String gpsOffMsg;


        public String reportTab;
        public String reportTitle;
        public String noteForFollowUPPage;

        public String todayHistory;
        public String yesterdayHistory;
        public String customPeriod;

        public String fromDate;
        public String toDate;

        public String restart;
        public String IgnTurnedON;
        public String IgnTurnedOFF;
        public String InvalidInput;

        /**
         * Maps the JSON key spelled "continous" onto this field.
         */
        @SerializedName("continous")
        public String continuous;


        public String trip;
        public String routeReplayTitle;


        public String trackingTitle;
        public String followUPTitle;

        public String disabled;
        public String submit;

        public String signalType;
        public String reportType;

        /**
         * Filled from the "reportList" array, with an id and a type in each entry.
         */
        @SerializedName("reportList")
        public ArrayList<ReportsType> reportsTypeList = new ArrayList<ReportsType>();

    }
    //endregion

    public static VehicleDetailModel getInstance() {
        if (_instance == null) {
            _instance = new VehicleDetailModel();
        }
        return _instance;
    }

    public void setModel(VehicleDetailModel _obj) {
        _instance = _obj;
    }

    /**
     * Appends to the shared instance's list, not to this.
     */
    public void appendList(VehicleDetailModel _model) {

        // Only the first vehicle of _model is used. An empty vehicleDetail makes get(0) throw
        // IndexOutOfBoundsException.
        Vehicle vObj = _model.response.vehicleDetail.get(0);
        // Vehicle does not override equals, so contains checks identity. A separately parsed
        // Vehicle with identical fields is still added; only the very same object is skipped.
        if (!getInstance().response.vehicleDetail.contains(vObj)) {
            getInstance().response.vehicleDetail.add(vObj);
        }

    }
}
