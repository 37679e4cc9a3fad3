/*
 * Holds one shared alarm list, filled by Gson from the JSON key data into alarmArray. getInstance
 * creates an empty model on first use, and setModel replaces the shared one whichever instance it
 * is called on.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AlarmsModel {

    private static AlarmsModel _instance = null;

    public static AlarmsModel getInstance() {
        if (_instance == null) {
            _instance = new AlarmsModel();
        }
        return _instance;
    }

    public void setModel(AlarmsModel _obj) {
        _instance = _obj;
    }


    public Response response;

    public AlarmsModel() {
        response = new Response();
    }

    public class Response {
        public String code;
        public String message;
        @SerializedName("data")
        public ArrayList<Alarm> alarmArray;

        public Response() {
            alarmArray = new ArrayList<>();
        }
    }
    public static class Alarm {
        public String alarmID;
        public String alarmName;
        public boolean selected;
    }
}
