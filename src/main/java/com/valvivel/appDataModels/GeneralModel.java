/*
 * Holds just the code and message of a reply in a lazily created shared instance; setModel
 * replaces it, and earlier references from getInstance keep the old object.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

public class GeneralModel
{
    private static GeneralModel _obj = null;

    public static GeneralModel getInstance()
    {
        if (_obj == null)
            _obj = new GeneralModel();
        return _obj;
    }

    public void setModel(GeneralModel obj)
    {
        _obj = obj;
    }

    public Response response;

    public GeneralModel()
    {
        response = new Response();
    }

    public class Response
    {
        @SerializedName("code")
        public String code;
        public String message;

        public Response()
        {

        }
    }
}
