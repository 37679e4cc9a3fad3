/*
 * Holds the time zone screen's text labels behind one shared instance that getInstance creates on
 * first use. setModel replaces that instance, so references taken earlier keep the old labels.
 */
package com.valvivel.appDataModels.AppUiDataModels;

import com.google.gson.annotations.SerializedName;

public class UiTimeZoneModel {

    private static UiTimeZoneModel instance = null;

    public Response response = new Response();

    //region Response inner
    public class Response {

        public String message;
        public String code;

        /**
         * The JSON key "data" fills this field. A model made with new has an empty, non-null
         * Labels.
         */
        @SerializedName("data")
        public Labels labels = new Labels();

    }
    //endregion

    //region Labels inner
    public class Labels {

        public String pageTitle;
        public String save;

    }
    //endregion

    public static UiTimeZoneModel getInstance() {
        if (instance == null) {
            instance = new UiTimeZoneModel();
        }
        return instance;
    }

    public void setModel(UiTimeZoneModel obj) {
        instance = obj;
    }

}
