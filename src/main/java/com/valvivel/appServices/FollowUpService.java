/*
 * Requests a route between two points and starts following a vehicle, both through the inherited
 * get. Directions use a URL that AppUrls builds from the two LatLng values, parsed as
 * RouteDirectionModel. Starting a follow-up sends the vehicle id, ignition state, follow-up id and
 * stored FCM token, and the reply is parsed as FollowUpVehicleModel.
 */
package com.valvivel.appServices;

import android.app.Activity;

import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appDataModels.FollowUpVehicleModel;
import com.valvivel.appDataModels.RouteDirectionModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;
import com.google.android.gms.maps.model.LatLng;

public class FollowUpService extends BaseService {

    public FollowUpService(Activity act) {
        super(act);
    }

    /*
     * To get directions
     * */

    public void getDirection(LatLng src, LatLng dest, final CallBack callBack, boolean showProgress) {
        // src and dest are passed whole to AppUrls, which decides how the coordinates appear in
        // the URL.
        String url = AppUrls.getDirectionsUrl(src, dest);
        Logger.log("direction url :: " + url);
        get(url, callBack, RouteDirectionModel.getInstance(), showProgress);
    }

    /*
     * Start follow up vehicle
     * */

    public void startFollowUpVehicle(String vehicleId, String ignitionState, String followUpId, final CallBack callBack, boolean showProgress) {
        // The FCM token is read at call time from the application's static preferences, not this
        // service's mPref. Like the ids and the ignition state, it is inserted unencoded.
        String url = String.format(AppUrls.getFollowUpVehicleUrl(), vehicleId, ignitionState, followUpId, AlthurayaTrackingApplication.mPref.getFCMToken());
        Logger.log("follow up url :: " + url);
        get(url, callBack, FollowUpVehicleModel.getInstance(), showProgress);
    }
}
