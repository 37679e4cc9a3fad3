/*
 * Keeps the shared, growing list of alerts with their labels, built from pages of replies. The
 * constructor is private; a parsed reply can be installed with setModel, and later pages are
 * merged with appendList, which relies on Alert equality by alertID. removeAlertById takes a
 * single alert out of the same list.
 */
package com.valvivel.appDataModels;

import com.valvivel.appDataModels.AppUiDataModels.UiAlertsLabelModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ReadAlertsModel
{
    private static ReadAlertsModel instance = null;

    private ReadAlertsModel()
    {
        response = new Response();
    }

    public static ReadAlertsModel getInstance()
    {
        if (instance == null)
        {
            instance = new ReadAlertsModel();
        }
        return instance;
    }

    public void setModel(ReadAlertsModel obj)
    {
        instance = obj;
    }

    public Response response;

    public class Response
    {
        public String message;
        public String code;
        public UiAlertsLabelModel labels;
        @SerializedName("data")
        public ArrayList<Alert> alertList;

        /**
         * Labels and list start non-null so they can be read before any reply is parsed.
         */
        public Response()
        {
            labels = new UiAlertsLabelModel();
            alertList = new ArrayList<>();
        }
    }

    public class Alert
    {
        public String alertID;
        public String trackerID;
        public String trackerName;
        public String alarmName;
        public String TrackerTime;
        public String Speed;
        public String text;
        public String read;
        public String ignition;
        public String RowNumber;
        public boolean isSelected;

        /**
         * Alerts are the same when their IDs are, so a page that repeats an alert adds no second row.
         */
        @Override
        public boolean equals(Object o)
        {
            // An alert with a null alertID equals only itself, so appendList always adds such
            // alerts.
            return o == this || (o instanceof Alert && alertID != null && alertID.equals(((Alert) o).alertID));
        }

        @Override
        public int hashCode()
        {
            // Hashing alertID keeps hashCode consistent with equals; alerts without an ID all hash
            // to 0.
            return alertID == null ? 0 : alertID.hashCode();
        }
    }


    /**
     * contains() compares alert IDs, so an alert parsed again is not appended twice. Reads the
     * static instance directly, which throws if it is null.
     */
    public void appendList(ReadAlertsModel readAlertsObj)
    {
        for (Alert obj : readAlertsObj.response.alertList)
        {
            if (!instance.response.alertList.contains(obj))
            {
                instance.response.alertList.add(obj);
            }

        }
    }

    /**
     * Matches alertID ignoring case, unlike equals, and removes just the first match; a null or
     * empty ID does nothing.
     */
    public void removeAlertById(String alertId)
    {
        if (alertId == null || alertId.isEmpty())
            return;

        for (Alert alert : getInstance().response.alertList)
        {
            if (alert.alertID.equalsIgnoreCase(alertId))
            {
                getInstance().response.alertList.remove(alert);
                // Exiting right after remove keeps the for-each from advancing over the changed
                // list.
                break;
            }
        }
    }


}
