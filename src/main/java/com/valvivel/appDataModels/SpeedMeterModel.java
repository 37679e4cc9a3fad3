/*
 * Holds the speed units, each an ID and a name, parsed from the reply's data array into a lazily
 * created shared instance; setModel replaces that instance.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SpeedMeterModel
{
    private static SpeedMeterModel instance = null;

    public static SpeedMeterModel getInstance()
    {
        if (instance == null)
        {
            instance = new SpeedMeterModel();
        }
        return instance;
    }

    public void setModel(SpeedMeterModel model)
    {
        instance = model;
    }

    public Response response;

    public SpeedMeterModel()
    {
        response = new Response();
    }

    public class Response
    {
        public String code;
        public String message;
        @SerializedName("data")
        public ArrayList<SpeedMeter> speedMeterList;

        /**
         * The list starts empty so it can be iterated before any reply is parsed.
         */
        public Response()
        {
            speedMeterList = new ArrayList<>();
        }
    }

    public class SpeedMeter
    {
        public String speedUnitID;
        public String speedUnitName;
    }


}
