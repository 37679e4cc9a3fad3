/*
 * Keeps the alerts list in one shared instance, with the alerts screen's labels alongside. Newly
 * parsed pages are merged in through appendList, which skips alerts whose ID is already present.
 * removeAlertById and changeAlertStatus then change the shared list in place, matching alertID
 * without regard to case.
 */
package com.valvivel.appDataModels;

import com.valvivel.appDataModels.AppUiDataModels.UiAlertsLabelModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UnreadAlertsModel {

    private static UnreadAlertsModel instance = null;

    public Response response = new Response();

    //region Response inner
    public class Response {

        public String message;
        public String code;
        public UiAlertsLabelModel labels = new UiAlertsLabelModel();

        @SerializedName("data")
        public ArrayList<Alert> alertList = new ArrayList<>();

    }
    //endregion

    //region Alert inner
    public class Alert {

        public String trackerID;
        public String trackerName;
        public String text;
        public String TrackerTime;
        public String Speed;
        public String ignition;
        public String alarmName;
        public String alertID;
        public String RowNumber;
        public String read;

        public boolean isSelected = false;

        /**
         * Alerts are the same when their IDs are, so a page that repeats an alert adds no second row.
         */
        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof Alert && alertID != null && alertID.equals(((Alert) o).alertID));
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal IDs give equal hashes, and every alert with a null ID
            // hashes to 0.
            return alertID == null ? 0 : alertID.hashCode();
        }
    }
    //endregion

    public static UnreadAlertsModel getInstance() {
        if (instance == null) {
            instance = new UnreadAlertsModel();
        }
        return instance;
    }

    /**
     * Private, so other classes cannot use new and get the model through getInstance instead.
     */
    private UnreadAlertsModel() {
    }

    public void setModel(UnreadAlertsModel obj) {
        instance = obj;
    }

    /**
     * contains compares alert IDs, so a freshly parsed alert with the same ID as an existing one is
     * not added again.
     */
    public void appendList(UnreadAlertsModel _model) {
        // Adds into the shared instance, not into this. Existing order is kept and unseen IDs go
        // at the end: shared IDs [a, b] plus page [b, c] gives [a, b, c].
        for (Alert obj : _model.response.alertList) {
            if (!instance.response.alertList.contains(obj)) {
                instance.response.alertList.add(obj);
            }
        }
    }

    public void removeAlertById(String id) {

        if (id == null || id.isEmpty()) {return;}

        for (Alert obj : getInstance().response.alertList) {
            if (obj.alertID.equalsIgnoreCase(id)) {
                // Removing inside the for-each is only workable because the method returns at
                // once; continuing the loop could make the iterator throw
                // ConcurrentModificationException. Only the first alert with a matching ID is
                // removed.
                getInstance().response.alertList.remove(obj);
                return;
            }
        }
    }

    public void changeAlertStatus(String id) {

        if (id == null || id.isEmpty()) {return;}

        int size = getInstance().response.alertList.size();
        for (int i = 0; i < size; i++) {

            if (getInstance().response.alertList.get(i).alertID.equalsIgnoreCase(id)) {
                // Only the first alert whose ID matches, ignoring case, is marked read with "1".
                // If no ID matches, the list is left unchanged.
                getInstance().response.alertList.get(i).read = "1";
                return;
            }
        }
    }

}
