/*
 * Holds the code, message and row identifier from a vehicle follow-up reply in a lazily created
 * shared instance that setModel can replace.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

public class FollowUpVehicleModel
{
    private static FollowUpVehicleModel _obj = null;

    public static FollowUpVehicleModel getInstance()
    {
        if (_obj == null)
        {
            _obj = new FollowUpVehicleModel();
        }
        return _obj;
    }

    public void setModel(FollowUpVehicleModel obj)
    {
        _obj = obj;
    }

    public Response response ;

    public FollowUpVehicleModel()
    {
        response = new Response();
    }

    public class Response
    {
        @SerializedName("code")
        public String code;
        public String message;
        public Data data;

        /**
         * data is created up front so data.rowID can be read, as null, before a reply is parsed.
         */
        public Response()
        {
            data = new Data();
        }

    }

    public class Data
    {
        public String rowID;
    }


}
