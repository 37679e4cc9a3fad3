/*
 * Holds the contact-us screen's labels behind one lazily created shared instance, with the labels
 * parsed from the response's "data" key. isDataLoaded is false on a model built with new and true
 * on any model installed through setModel. Callers can check it to tell parsed labels from the
 * empty default.
 */
package com.valvivel.appDataModels.AppUiDataModels;

import com.google.gson.annotations.SerializedName;

public class UiContactUsModel {

    private static UiContactUsModel _instance = null;

    public boolean isDataLoaded = false;

    public Response response = new Response();

    //region response inner
    public class Response {

        public String message;
        public String code;

        /**
         * Initialized so a model made with new has a non-null, empty Labels before parsed data
         * replaces it.
         */
        @SerializedName("data")
        public Labels labels = new Labels();

    }
    //endregion

    //region Labels inner
    public class Labels {

        public String pageTitle;
        public String country;
        public String name;
        public String email;
        public String cellno;
        public String subject;
        public String message;
        public String submit;
        public String website;

        public String errorMessage;

    }
    //endregion

    public static UiContactUsModel getInstance() {
        if (_instance == null) {
            _instance = new UiContactUsModel();
        }
        return _instance;
    }

    /**
     * The flag is set on _obj, the new shared instance.
     */
    public void setModel(UiContactUsModel _obj) {
        _instance = _obj;
        _obj.isDataLoaded = true;
    }
}
