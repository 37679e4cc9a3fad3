/*
 * Holds the alarm screen's text labels behind one shared instance that getInstance creates on
 * first use. setModel swaps in another model, so references taken earlier still point at the old
 * one.
 */
package com.valvivel.appDataModels.AppUiDataModels;

import com.google.gson.annotations.SerializedName;

public class UiAlarmModel {

    private static UiAlarmModel instance = null;

    public Response response = new Response();

    //region Response inner
    public class Response {

        public String message;
        public String code;

        /**
         * The JSON key "data" fills this field. The initializer gives a model made with new an
         * empty, non-null Labels.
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

    public static UiAlarmModel getInstance() {
        if (instance == null) {
            instance = new UiAlarmModel();
        }
        return instance;
    }

    public void setModel(UiAlarmModel obj) {
        instance = obj;
    }


}
