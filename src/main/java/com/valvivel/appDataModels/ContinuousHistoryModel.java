/*
 * Holds the shared list of history points and the history labels. Each point carries tracker,
 * time, position, speed, plate, name, alarm, engine and mileage values. Gson fills historyList
 * from the JSON key data and reads code as an int. getInstance lazily creates an empty model, and
 * setModel replaces the shared one.
 */
package com.valvivel.appDataModels;

import com.valvivel.appDataModels.AppUiDataModels.UiHistoryModel;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Shared holder for history points; it is Serializable down to its labels, so a Response (which
 * holds this model as its outer instance) can be passed in bundles.
 */
public class ContinuousHistoryModel implements Serializable {

    private static ContinuousHistoryModel _instance = null;

    public static ContinuousHistoryModel getInstance() {
        if (_instance == null) {
            _instance = new ContinuousHistoryModel();
        }
        return _instance;
    }

    public void setModel(ContinuousHistoryModel _obj) {
        _instance = _obj;
    }


    public Response response;

    public ContinuousHistoryModel() {
        response = new Response();
    }

    public class Response implements Serializable {
        public int code;
        public String message;
        public UiHistoryModel labels;
        @SerializedName("data")
        public ArrayList<History> historyList;

        public Response() {
            labels = new UiHistoryModel();
            historyList = new ArrayList<>();
        }
    }

    /**
     * Static nested, so a History can be created and serialized without an outer model.
     */
    public static class History implements Serializable {
        public String trackerID;
        public String Time;
        public String Langtitute;
        public String Latitute;
        public String Speed;
        public String NumberPlate;
        public String TrackerName;
        public String AlarmTitle;
        public String Engine;
        public String Mileage;
    }
}
