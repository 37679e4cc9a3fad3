/*
 * Holds one shared list of alerts and its labels, filled by Gson with the JSON key data mapped to
 * alertList. getInstance lazily creates an empty model, setModel replaces it, and appendList
 * merges further lists into it without repeating an ID. removeAlertById and changeAlertStatus edit
 * that shared list by alert ID, ignoring case.
 */
package com.valvivel.appDataModels;

import com.valvivel.appDataModels.AppUiDataModels.UiAlertsLabelModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AlertsModel {

    private static AlertsModel instance = null;

    public static AlertsModel getInstance() {
        if (instance == null) {
            instance = new AlertsModel();
        }
        return instance;
    }

    public void setModel(AlertsModel obj) {
        instance = obj;
    }

    public Response response;

    private AlertsModel() {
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
            // Hashes only alertID, matching equals; an alert without an ID hashes to 0 and equals
            // only itself.
            return alertID == null ? 0 : alertID.hashCode();
        }
    }

    /**
     * append the list with this model response list
     *
     * @param _obj
     */
    public void appendList(AlertsModel _obj) {

        // Adds each incoming alert to the shared instance, not to this object, unless an alert
        // with the same ID (case-sensitive, via equals) is already there. For example, a list
        // holding IDs 1 and 2 plus one with 2 and 3 becomes 1, 2, 3. contains scans the whole list
        // for each incoming alert.
        for (Alert model : _obj.response.alertList) {
            if (!instance.response.alertList.contains(model)) {
                instance.response.alertList.add(model);
            }
        }
    }

    public void removeAlertById(String readAlertID) {

        if (readAlertID != null && !readAlertID.isEmpty()) {
            for (Alert alert : AlertsModel.getInstance().response.alertList) {
                // Stops at the first match; leaving the for-each right after remove avoids a
                // ConcurrentModificationException.
                if (alert.alertID.equalsIgnoreCase(readAlertID)) {
                    AlertsModel.getInstance().response.alertList.remove(alert);
                    break;
                }
            }
        }
    }

    public void changeAlertStatus(String readAlertID) {

        if (readAlertID != null && !readAlertID.isEmpty()) {
            int iCount = 0;
            // iCount keeps the index of the current alert so the changed object can be written
            // back with set.
            for (Alert alert : AlertsModel.getInstance().response.alertList) {
                if (alert.alertID.equalsIgnoreCase(readAlertID)) {
                    alert.read = "1";
                    AlertsModel.getInstance().response.alertList.set(iCount, alert);
                    break;
                }
                iCount++;
            }
        }
    }
}
