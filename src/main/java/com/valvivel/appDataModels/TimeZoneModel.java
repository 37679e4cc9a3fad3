/*
 * Holds the selectable time zones, each an ID and a display name, parsed from the reply's data
 * array into a lazily created shared instance that setModel can replace.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimeZoneModel
{

    private static TimeZoneModel instance = null;

    public static TimeZoneModel getInstance()
    {
        if (instance == null)
        {
            instance = new TimeZoneModel();
        }
        return instance;
    }

    public void setModel(TimeZoneModel model)
    {
        instance = model;
    }

    public Response response;

    public TimeZoneModel()
    {
        response = new Response();
    }


    public class Response
    {
        public String message;
        public String code;
        @SerializedName("data")
        public ArrayList<TimeZone> timeZoneList;


        /**
         * Starts empty so the list can be iterated before any reply is parsed.
         */
        public Response()
        {
            timeZoneList = new ArrayList<>();
        }
    }

    public class TimeZone
    {
        public String timeZoneID;
        public String timeZoneName;

    }

}
