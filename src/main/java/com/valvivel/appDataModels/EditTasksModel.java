/*
 * Holds the reply used to edit a maintenance task in one lazily created shared instance: the
 * task's fields, its choice lists for task type, task nature, alert type and recipients, and the
 * screen's label texts. setModel swaps in a freshly parsed model. The three selection methods each
 * mark at most one entry of a choice list, and they always work on the shared instance.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EditTasksModel
{
    private static EditTasksModel instance = null;

    /**
     * Creates an empty model on first use; until setModel is called every list is empty, so the
     * selection methods loop zero times.
     */
    public static EditTasksModel getInstance()
    {
        if (instance == null)
            instance = new EditTasksModel();
        return instance;
    }

    /**
     * Replaces the shared instance; references taken earlier from getInstance keep pointing at the
     * previous object.
     */
    public void setModel(EditTasksModel model)
    {
        instance = model;
    }

    public Response response;

    public EditTasksModel()
    {
        response = new Response();
    }

    /**
     * Single-choice marking: the entry at position becomes selected and every other entry is
     * cleared, e.g. position 1 in a three-entry list gives false, true, false. A negative or
     * too-large position clears all entries. It reads the shared instance, not the object it is
     * called on.
     */
    public void setTaskTypeListSelection(int position)
    {
        int len = EditTasksModel.getInstance().response.editTask.taskTypeList.size();
        for (int i = 0; i < len; i++)
        {
            if (i == position)
            {
                EditTasksModel.getInstance().response.editTask.taskTypeList.get(i).selected = true;
            } else
            {
                EditTasksModel.getInstance().response.editTask.taskTypeList.get(i).selected = false;
            }
        }
    }

    /**
     * Same single-choice marking as setTaskTypeListSelection, applied to the task nature list.
     */
    public void setTaskNatureListSelection(int position)
    {
        int len = EditTasksModel.getInstance().response.editTask.taskNatureList.size();
        for (int i = 0; i < len; i++)
        {
            if (i == position)
            {
                EditTasksModel.getInstance().response.editTask.taskNatureList.get(i).selected = true;
            } else
            {
                EditTasksModel.getInstance().response.editTask.taskNatureList.get(i).selected = false;
            }
        }
    }

    /**
     * Same single-choice marking, applied to the alert type list.
     */
    public void setAlertTypeListSelection(int position)
    {
        int len = EditTasksModel.getInstance().response.editTask.alertTypeList.size();
        for (int i = 0; i < len; i++)
        {
            if (i == position)
            {
                EditTasksModel.getInstance().response.editTask.alertTypeList.get(i).selected = true;
            } else
            {
                EditTasksModel.getInstance().response.editTask.alertTypeList.get(i).selected = false;
            }
        }
    }


    public class Response
    {

        public String message;
        public String code;

        /**
         * The JSON key data carries the task being edited.
         */
        @SerializedName("data")
        public MaintenanceTask editTask;

        public Labels labels;

        public Response()
        {
            editTask = new MaintenanceTask();
            labels = new Labels();
        }
    }

    public class MaintenanceTask
    {
        public String taskID;
        public String vehicleID;
        public String taskName;
        public String taskDescription;
        /**
         * These annotations bind the JSON keys taskList, taskNature, alertType and sendTo to the
         * differently named lists below.
         */
        @SerializedName("taskList")
        public ArrayList<TaskType> taskTypeList;
        @SerializedName("taskNature")
        public ArrayList<TaskNature> taskNatureList;
        @SerializedName("alertType")
        public ArrayList<AlertType> alertTypeList;
        @SerializedName("sendTo")
        public ArrayList<Recipient> recipientList;
        public String km;
        public String date;


        /**
         * The lists start empty so callers can iterate them before any reply has been parsed.
         */
        public MaintenanceTask()
        {
            taskTypeList = new ArrayList<>();
            taskNatureList = new ArrayList<>();
            alertTypeList = new ArrayList<>();
            recipientList = new ArrayList<>();
        }
    }

    public class TaskNature
    {
        public String natureID;
        public String value;
        public boolean selected;
    }

    public class TaskType
    {
        public String taskID;
        public String taskName;
        public boolean selected;
    }

    public class AlertType
    {
        public String alertTypeID;
        public String alertTypeValue;
        public boolean selected;
    }

    public class Recipient
    {
        public String id;
        public String Number;
        public boolean selected;
    }


    public class Labels
    {
        public String pageTitle;

        public String name;
        public String selectCar;
        public String taskNature;
        public String type;
        public String description;
        public String km;
        public String date;
        public String alertType;
        public String sendTo;
        public String InvalidInput;

        public String save;
    }
}
