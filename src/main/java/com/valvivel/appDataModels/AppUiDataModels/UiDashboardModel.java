/*
 * Holds the dashboard's labels behind one lazily created shared instance and turns six of them
 * into the dashboard tile list. The labels are parsed from the response's "data" key. setModel
 * installs a parsed model and marks it loaded. populateDashboardItemList reads the shared
 * instance's labels and rebuilds the shared instance's list from them, so it has to run after the
 * labels are in place.
 */
package com.valvivel.appDataModels.AppUiDataModels;

import com.valvivel.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UiDashboardModel {

    private static UiDashboardModel _instance = null;

    public boolean isDataLoaded = false;

    public Response response = new Response();

    /**
     * Rebuilt by populateDashboardItemList. Each entry pairs a title label and a subtitle label
     * with a drawable resource ID.
     */
    public ArrayList<DashBoardItem> dashBoardItemList = new ArrayList<>();

    //region response inner
    public class Response {

        public String message;
        public String code;

        @SerializedName("data")
        public Labels labels = new Labels();

    }
    //endregion

    //region Labels inner
    public class Labels {

        public String pageTitle;
        public String coreTracking;
        public String subTitleCoreTracking;
        public String monitorVechiles;
        public String subTitleMonitorVehicles;
        public String maintenance;
        public String subTitleMaintenance;
        public String report;
        public String poi;
        public String subTitlePOI;
        public String followUp;
        public String subTitleFollowUp;
        public String geoFencing;
        public String subTitleGeoFencing;

        public String alerts;
        public String setting;
        public String pushNotification;
        public String routeReplay;
        public String website;
        public String websiteLogin;
        public String signOut;
    }
    //endregion

    //region DashBoardItem inner
    public class DashBoardItem {

        public String itemTitleText;
        public String itemSubTitleText;
        public int itemIconRes;

    }
    //endregion

    public static UiDashboardModel getInstance() {
        if (_instance == null) {
            _instance = new UiDashboardModel();
        }
        return _instance;
    }

    /**
     * The flag is set on _obj, the new shared instance.
     */
    public void setModel(UiDashboardModel _obj) {
        _instance = _obj;
        _obj.isDataLoaded = true;
    }

    /**
     * Works on getInstance(), not on this, so calling it on any object fills the shared model's
     * list. It copies the label values present at call time, and a null label field gives a tile
     * with null text.
     */
    public void populateDashboardItemList() {

        // Cleared first so that repeated calls replace the tiles: two calls in a row still leave
        // six items, not twelve.
        getInstance().dashBoardItemList.clear();

        Labels labels = getInstance().response.labels;

        // If labels is null, the list stays empty after the clear. Otherwise exactly six tiles are
        // appended in this fixed order, and the other labels get no tile.
        if (labels != null) {

            //Core Tracking
            getInstance().dashBoardItemList.add(getDashBoardItem(labels.coreTracking, labels.subTitleCoreTracking, R.drawable.core_tracking));

            //Monitor Vehicles
            getInstance().dashBoardItemList.add(getDashBoardItem(labels.monitorVechiles, labels.subTitleMonitorVehicles, R.drawable.monitor_vehicle));

            //Maintenance
            getInstance().dashBoardItemList.add(getDashBoardItem(labels.maintenance, labels.subTitleMaintenance, R.drawable.maintenance));

            //Point Of Interest
            getInstance().dashBoardItemList.add(getDashBoardItem(labels.poi, labels.subTitlePOI, R.drawable.point_of_interest));

            //Follow Up
            getInstance().dashBoardItemList.add(getDashBoardItem(labels.followUp, labels.subTitleFollowUp,R.drawable.followup));

            //Geo Fencing
            getInstance().dashBoardItemList.add(getDashBoardItem(labels.geoFencing,labels.subTitleGeoFencing, R.drawable.geo_fence));

        }

    }

    /**
     * Builds a fresh DashBoardItem on each call, so no tile object is shared between rebuilds.
     */
    private DashBoardItem getDashBoardItem(String title, String subtitle, int iconRes) {
        DashBoardItem item = new DashBoardItem();
        item.itemTitleText = title;
        item.itemSubTitleText = subtitle;
        item.itemIconRes = iconRes;

        return item;
    }

}
