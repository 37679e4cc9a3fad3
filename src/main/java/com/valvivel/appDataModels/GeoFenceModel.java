/*
 * Keeps the shared list of geofence descriptions with page labels, built from pages of replies.
 * The constructor is private, so instances come from getInstance or from parsing, and setModel
 * installs a parsed one. appendList merges a later page into the shared list and skips rows whose
 * RowNumber is already there.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeoFenceModel
{

    private static GeoFenceModel instance = null;

    private GeoFenceModel()
    {
        response = new Response();
    }

    public static GeoFenceModel getInstance()
    {
        if (instance == null)
        {
            instance = new GeoFenceModel();

        }
        return instance;
    }

    public void setModel(GeoFenceModel modelObj)
    {
        instance = modelObj;
    }

    public Response response;

    public class Response
    {
        @SerializedName("data")
        public ArrayList<Data> geoFenceList;
        public String message;
        public String code;
        public Labels labels;

        public Response()
        {
            geoFenceList = new ArrayList<>();
            labels = new Labels();
        }
    }

    public class Labels
    {
        public String pageTitle;
        public String loadMore;
        public String search;

    }

    public class Data
    {
        public String RowNumber;
        public String gfDescription;
    }

    /**
     * Each incoming row is checked against the shared list as that list grows, so a RowNumber
     * repeated within the same page is also added only once.
     */
    public void appendList(GeoFenceModel model)
    {
        for (Data cData : model.response.geoFenceList)
        {
            if (!isListContainObject(cData))
                GeoFenceModel.getInstance().response.geoFenceList.add(cData);
        }
    }

    /**
     * Linear scan of the shared list that compares RowNumber ignoring case; its cost grows with
     * the list size.
     */
    private boolean isListContainObject(Data data)
    {
        int len = GeoFenceModel.getInstance().response.geoFenceList.size();
        for (int i = 0; i < len; i++)
        {
            Data cData = GeoFenceModel.getInstance().response.geoFenceList.get(i);

            if (cData.RowNumber.equalsIgnoreCase(data.RowNumber))
            {
                return true;
            }

        }
        return false;
    }
}
