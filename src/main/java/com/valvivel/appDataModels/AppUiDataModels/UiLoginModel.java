/*
 * Holds the login screen's labels behind one lazily created shared instance, with the labels
 * parsed from the response's "data" key. isDataLoaded starts false on every model built with new.
 * The only code that changes it is setModel.
 */
package com.valvivel.appDataModels.AppUiDataModels;

import com.google.gson.annotations.SerializedName;

public class UiLoginModel {

    private static UiLoginModel _instance = null;

    public boolean isDataLoaded = false;

    public Response response = new Response();

    //region response inner
    public class Response {

        public String message;
        public String code;

        @SerializedName("data")
        public Labels labels = new Labels();

    }
    //endregion

    //region Labels inner
    public class Labels {

        public String pageTitle;
        public String country;
        public String username;
        public String password;
        public String website;
        public String remmemberPassword;
        public String enterCredTitl;
        public String enterCrecentials;
        public String contactUs;
        public String aboutUS;
        public String login;

    }
    //endregion

    public static UiLoginModel getInstance() {
        if (_instance == null) {
            _instance = new UiLoginModel();
        }
        return _instance;
    }

    /**
     * Replaces the shared instance with _obj, but sets isDataLoaded on the object this is called
     * on. _obj's own flag keeps whatever value it already had.
     */
    public void setModel(UiLoginModel _obj) {
        _instance = _obj;
        isDataLoaded = true;
    }
}
