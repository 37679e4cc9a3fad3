/*
 * Wraps the maintenance-task calls: listing all tasks, loading one task for editing, adding or
 * updating a task, deleting tasks and reading task notifications. Each method fills an AppUrls
 * template with its arguments, logs the URL and calls the inherited get with the model that
 * matches the reply. Those models are AllTasksModel, EditTasksModel and TasksNotificationsModel,
 * or GeneralModel for the updating and deleting calls. Results reach the caller only through the
 * callback.
 */
package com.valvivel.appServices;

import android.app.Activity;
import android.net.Uri;

import com.valvivel.appDataModels.AllTasksModel;
import com.valvivel.appDataModels.EditTasksModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.TasksNotificationsModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class MaintenanceService extends BaseService {

    public MaintenanceService(Activity act) {
        super(act);
    }

    /*
     * Get all tasks list
     * */

    public void getAllTasksList(final CallBack callBack, boolean showProgress) {
        String url = AppUrls.getAllMaintenanceTasksUrl();
        Logger.log("MaintenanceTasks url ;: " + url);
        get(url, callBack, AllTasksModel.getInstance(), showProgress);
    }

    /*
     * Get edit tasks
     * */

    public void getEditTask(String taskId, final CallBack callBack, boolean showProgress) {
        // taskId is inserted unencoded, and the reply is parsed as EditTasksModel.
        String url = String.format(AppUrls.getEditTaskUrl(), taskId);
        Logger.log("Edit Task url :: " + url);
        get(url, callBack, EditTasksModel.getInstance(), showProgress);
    }

    /*
     * Update task
     * */

    public void updateTask(String imei, String taskTypeId, String taskName, String taskDesc, String taskNature, String expKm, String expDate, String showInAlert, String sendAlertTime, String taskStatusId, final CallBack callBack, boolean showProgress) {
        // Ten values fill the template in exactly this order. Only taskName and taskDesc are
        // URI-encoded, so expKm, expDate and the other ids and flags must already be URL-safe.
        String url = String.format(AppUrls.getAddUpdateTaskUrl(), imei, taskTypeId, Uri.encode(taskName), Uri.encode(taskDesc), taskNature, expKm, expDate, showInAlert, sendAlertTime, taskStatusId);
        Logger.log("update task url :: " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgress);
    }

    /*
     * Delete task
     * */

    public void deleteTask(String taskIdList, final CallBack callBack, boolean showProgress) {
        // taskIdList is inserted as given, so several ids must already be joined in the form the
        // server expects.
        String url = String.format(AppUrls.getDeleteTaskUrl(), taskIdList);
        Logger.log("Delete task url :: " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgress);
    }

    /*
     * Get task notifications
     * */

    public void getTaskNotifications(final CallBack callBack, boolean showProgress) {
        String url = AppUrls.getTaskNotificationsUrl();
        Logger.log("Task notification url :: " + url);
        get(url, callBack, TasksNotificationsModel.getInstance(), showProgress);
    }
}
