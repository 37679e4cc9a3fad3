/*
 * Builds tracking-server request URLs for a user's vehicles and passes each one to the inherited
 * get, along with the caller's callback, a shared response-model instance and the progress-bar
 * flag. The list call takes no request argument. The detail call fills in a tracker ID, and the
 * action call fills in a tracker ID and an action.
 */
package com.valvivel.appServices;

import android.app.Activity;
import android.content.Context;

import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appDataModels.VehicleDetailModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class UserVehicleService extends BaseService {

    public static final String ENGINE_STATUS_ON = "turnOn";
    public static final String ENGINE_STATUS_OFF = "turnOff";
    Context mContext;

    public UserVehicleService(Activity act) {
        super(act);
        this.mContext = act;
    }

    public void getVehicleList(CallBack callBack, boolean showProgressBar) {
        String url = AppUrls.getVehicleListUrl();
        Logger.log("Vehicles List url ::: " + url);
        get(url, callBack, UserVehiclesModel.getInstance(), showProgressBar);
    }

    public void getVehicleDetail(String trackerID, CallBack callBack, boolean showProgressBar) {
        String url = String.format(AppUrls.getVehicleDetailUrl(), trackerID);
        Logger.log("Vehicle detail url ::: " + url);
        get(url, callBack, VehicleDetailModel.getInstance(), showProgressBar);
    }

    public void doAction(String trackerID, String action, CallBack callBack, boolean showProgressBar) {
        // The arguments fill the template's two %s slots in order, trackerID first and then
        // action. For example, "T1" and ENGINE_STATUS_OFF give ...&trackerID=T1&action=turnOff.
        String url = String.format(AppUrls.getDoActionUrl(), trackerID, action);
        Logger.log("doAction : " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgressBar);
    }
}
