/*
 * Holds the shared data for editing a point of interest: its ID, user ID, coordinates, name,
 * description, radius and keyword, the POI types to choose from, and the form labels. getInstance
 * lazily creates an empty model, and setModel replaces it with a parsed one. setSelectedPoiType
 * marks which type is chosen.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EditPOIModel {

    private static EditPOIModel instance = null;

    public static EditPOIModel getInstance() {
        if (instance == null) {
            instance = new EditPOIModel();
        }
        return instance;
    }

    public void setModel(EditPOIModel obj) {
        instance = obj;
    }

    public Response response;

    public EditPOIModel() {
        response = new Response();
    }

    public class Response {
        public String code;
        public String message;
        public Labels labels;
        public Data data;

        public Response() {
            labels = new Labels();
            data = new Data();
        }
    }

    public class Data {
        @SerializedName("poiTypeList")
        public ArrayList<POIType> poiTypeList;
        public String poiID;
        public String userID;
        public String Lat;
        public String Lng;
        public String poiName;
        public String poiDescription;
        /**
         * The annotation keeps the JSON key radiousInMeter while the field is named radiusInMeter.
         * The field can be renamed freely, but changing the key would leave it at 0 after parsing.
         */
        @SerializedName("radiousInMeter")
        public int radiusInMeter;
        public String keyword;

        public Data() {
            poiTypeList = new ArrayList<>();
        }
    }

    public class Labels {
        public String pageTitle;
        public String popUpTitle;
        public String poiName;
        public String poiDescription;
        public String poiType;
        /**
         * Like ketword below, this annotation holds the server's key spelling, so only the Java
         * field name may change.
         */
        @SerializedName("poiRadious")
        public String poiRadios;
        public String detailText;
        @SerializedName("ketword")
        public String keyword;
        public String save;
        public String gpsOffTitle;
        public String gpsOffMsg;
    }

    public class POIType {
        public String poiTypeID;
        public String poiTypeName;
        public boolean selected;
    }

    /**
     * Works on the shared instance: sets selected on every type whose ID matches ignoring case and
     * clears it on the rest. For example, types A, B and C with "b" leave only B selected. A null
     * or empty ID changes no flags.
     */
    public void setSelectedPoiType(String aPoiTypeId) {
        if (aPoiTypeId != null && !aPoiTypeId.isEmpty()) {
            int size = EditPOIModel.getInstance().response.data.poiTypeList.size();
            for (int iCount = 0; iCount < size; iCount++) {
                POIType poiType = getInstance().response.data.poiTypeList.get(iCount);
                if (poiType.poiTypeID.equalsIgnoreCase(aPoiTypeId)) {
                    EditPOIModel.getInstance().response.data.poiTypeList.get(iCount).selected = true;
                } else {
                    EditPOIModel.getInstance().response.data.poiTypeList.get(iCount).selected = false;
                }
            }
        }
    }
}
