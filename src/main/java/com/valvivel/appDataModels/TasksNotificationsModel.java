/*
 * Holds task notifications as plain strings from the reply's data array, with a page title label,
 * in a lazily created shared instance that setModel can replace.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TasksNotificationsModel
{
    private static TasksNotificationsModel instance = null;

    public static TasksNotificationsModel getInstance()
    {
        if (instance == null)
        {
            instance = new TasksNotificationsModel();
        }
        return instance;
    }

    public void setModel(TasksNotificationsModel obj)
    {
        instance = obj;
    }

    public Response response;

    public TasksNotificationsModel()
    {
        response = new Response();
    }

    public class Response
    {
        public String code;
        public String message;
        /**
         * Each array element is a bare string with no ID, so entries can only be told apart by
         * their text.
         */
        @SerializedName("data")
        public ArrayList<String> notificationList;
        public Labels labels;

        public Response()
        {
            notificationList = new ArrayList<>();
            labels = new Labels();
        }
    }

    public class Labels
    {
        public String pageTitle;
    }
}
