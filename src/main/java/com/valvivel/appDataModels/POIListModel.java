/*
 * Keeps the shared list of points of interest with their page labels, parsed from the reply's data
 * array into a lazily created instance that setModel can replace. Each point carries its ID,
 * owner, type, name, coordinates and radius as strings. removeObjectById drops one point from the
 * shared list by ID.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class POIListModel
{
    private static POIListModel instance = null;

    public static POIListModel getInstance()
    {
        if (instance == null)
        {
            instance = new POIListModel();
        }
        return instance;
    }

    public void setModel(POIListModel obj)
    {
        instance = obj;
    }

    public Response response;

    public POIListModel()
    {
        response = new Response();
    }

    public class Response
    {
        public String code;
        public String message;
        @SerializedName("data")
        public ArrayList<PointOfInterest> poiList;


        public Labels labels;

        public Response()
        {
            poiList = new ArrayList<>();
            labels = new Labels();
        }
    }

    public class PointOfInterest
    {
        public String poiID;
        public String userID;
        public String keyword;
        public String poiName;
        public String poiDescription;
        public String poiTypeID;
        public String poiTypeName;
        public String createdDate;
        public String Lat;
        public String Lng;
        public String radiousInMeter;

    }

    public class Labels
    {
        public String pageTitle;
        public String edit;
        public String add;
        public String delete;
        public String poiType;
        public String poiName;
    }

    /**
     * Removes only the first point whose poiID matches ignoring case; a null or empty ID does
     * nothing.
     */
    public void removeObjectById(String objId)
    {

        if (objId == null || objId.isEmpty())
            return;

        for (PointOfInterest cObj : POIListModel.getInstance().response.poiList)
        {
            if (cObj.poiID.equalsIgnoreCase(objId))
            {
                POIListModel.getInstance().response.poiList.remove(cObj);
                // Leaving the loop right after remove keeps the for-each from taking another step
                // on the changed list, which would throw ConcurrentModificationException.
                break;
            }
        }

    }


}
