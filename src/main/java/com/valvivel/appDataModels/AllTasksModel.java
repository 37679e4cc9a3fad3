/*
 * Holds one shared set of maintenance tasks and their screen labels, filled by Gson with the JSON
 * key data feeding taskList. getInstance lazily creates an empty model, and setModel replaces the
 * shared one. deleteTask removes a task from that shared list by its tableID.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AllTasksModel {

    private static AllTasksModel instance = null;

    public static AllTasksModel getInstance() {
        if (instance == null) {
            instance = new AllTasksModel();
        }
        return instance;
    }

    public void setModel(AllTasksModel obj) {
        instance = obj;
    }

    public Response response;

    public AllTasksModel() {
        response = new Response();
    }

    public class Response {
        public String code;
        public String message;
        public Labels labels;
        @SerializedName("data")
        public ArrayList<MaintenanceTask> taskList;

        public Response() {
            labels = new Labels();
            taskList = new ArrayList<>();
        }
    }

    public class MaintenanceTask {
        public String userID;
        public String vehicleID;
        public String vehicleName;
        public String taskTypeID;
        public String taskTypeName;
        public String taskName;
        public String km;
        public String alertBy;
        public String date;
        public String taskNature;
        public String taskStatus;
        public String taskStatusCode;
        public String taskDescription;
        public String tableID;
    }

    public class Labels {
        public String pageTitle;
        public String trackerName;
        public String date;
        public String name;
        public String km;
        public String status;
        public String type;
        public String description;
        public String taskNature;
        public String sendTo;
        public String alertType;
        public String add;
        public String edit;
        public String delete;
    }

    /**
     * aTaskId must not be null, since isEmpty is called on it directly, and an empty ID removes
     * nothing. The first task whose tableID matches ignoring case is removed, and the loop breaks
     * at once so the for-each never advances over the changed list.
     */
    public void deleteTask(String aTaskId) {

        if (!aTaskId.isEmpty()) {
            for (MaintenanceTask maintenanceTask : AllTasksModel.getInstance().response.taskList) {
                if (maintenanceTask.tableID.equalsIgnoreCase(aTaskId)) {
                    AllTasksModel.getInstance().response.taskList.remove(maintenanceTask);
                    break;
                }
            }
        }
    }
}
