/*
 * Keeps a shared alert list separate from AlertsModel's, with the same Gson mapping,
 * duplicate-free append and by-ID edits. changeAlertStatus here sets the read flag through an
 * index loop instead of writing the alert back.
 */
package com.valvivel.appDataModels;

import com.valvivel.appDataModels.AppUiDataModels.UiAlertsLabelModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AllAlertsModel {

    private static AllAlertsModel instance = null;

    public static AllAlertsModel getInstance() {
        if (instance == null) {
            instance = new AllAlertsModel();
        }
        return instance;
    }

    public void setModel(AllAlertsModel obj) {
        instance = obj;
    }

    public Response response;

    private AllAlertsModel() {
        response = new Response();
    }

    public class Response {
        public String code;
        public String message;
        public UiAlertsLabelModel labels;
        @SerializedName("data")
        public ArrayList<Alert> alertList;

        public Response() {
            labels = new UiAlertsLabelModel();
            alertList = new ArrayList<>();
        }
    }

    public class Alert {
        public String alarmName;
        public String ignition;
        public String RowNumber;
        public String text;
        public String trackerID;
        public String TrackerTime;
        public String Speed;
        public String alertID;
        public String read;
        public String trackerName;
        public boolean isSelected;

        /**
         * Alerts are the same when their IDs are, so a page that repeats an alert adds no second row.
         */
        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof Alert && alertID != null && alertID.equals(((Alert) o).alertID));
        }

        @Override
        public int hashCode() {
            // Hashes only alertID, in step with equals; an alert with no ID hashes to 0 and equals
            // only itself.
            return alertID == null ? 0 : alertID.hashCode();
        }
    }

    /**
     * append the list with this model response list
     *
     * @param _obj
     */
    public void appendList(AllAlertsModel _obj) {

        // Appends into the shared instance, skipping any alert whose ID is already present. For
        // example, IDs 5 and 6 plus an incoming 6 and 7 give 5, 6, 7. Order is kept: existing
        // alerts first, new ones in arrival order.
        for (Alert model : _obj.response.alertList) {
            if (!instance.response.alertList.contains(model)) {
                instance.response.alertList.add(model);
            }
        }
    }

    public void removeAlertById(String readAlertID) {

        if (readAlertID != null && !readAlertID.isEmpty()) {
            for (Alert alert : AllAlertsModel.getInstance().response.alertList) {
                // Removes only the first alert whose ID matches ignoring case; the break right
                // after remove keeps the for-each from advancing over the changed list.
                if (alert.alertID.equalsIgnoreCase(readAlertID)) {
                    AllAlertsModel.getInstance().response.alertList.remove(alert);
                    break;
                }
            }
        }
    }

    public void changeAlertStatus(String readAlertID) {

        if (readAlertID != null && !readAlertID.isEmpty()) {
            // The size is read once; the loop only changes a field, sets read to "1" on the first
            // alert whose ID matches ignoring case, and stops there.
            int size = AllAlertsModel.getInstance().response.alertList.size();
            for(int iCount = 0;iCount < size;iCount++) {
                if(AllAlertsModel.getInstance().response.alertList.get(iCount).alertID.equalsIgnoreCase(readAlertID)){

                    AllAlertsModel.getInstance().response.alertList.get(iCount).read = "1";
                    break;
                }
            }
        }
    }
}
