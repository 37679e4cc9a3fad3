/*
 * Holds the shared app information: title, info text, website, email, mobile and phone. Gson fills
 * it from a response whose JSON key data maps to infoDetails. getInstance lazily creates an empty
 * model, and setModel replaces the shared one.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

public class AppInfoModel {

    private static AppInfoModel _instance = null;

    public static AppInfoModel getInstance() {
        if (_instance == null) {
            _instance = new AppInfoModel();
        }
        return _instance;
    }

    public void setModel(AppInfoModel _obj) {
        _instance = _obj;
    }

    public Response response;

    public AppInfoModel(){
        response = new Response();
    }

    public class Response {
        public String code;
        public String message;
        @SerializedName("data")
        public InfoDetails infoDetails;

        public Response() {
            infoDetails = new InfoDetails();
        }
    }

    public class InfoDetails {
        public String appTitle;
        public String info;
        public String website;
        public String email;
        public String mobile;
        public String phone;
    }
}
