/*
 * Sends two tracking reads through the inherited get. The alarm list comes from a fixed URL and is
 * parsed as AlarmsModel. Trip history for one device and date range is parsed into whatever model
 * class the caller passes.
 */
package com.valvivel.appServices;

import android.app.Activity;

import com.valvivel.appDataModels.AlarmsModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class CoreTrackingService extends BaseService {

    public CoreTrackingService(Activity act) {
        super(act);
    }

    /*
     * To get alarm list
     * */

    public void getAlarmList(final CallBack callBack, boolean showProgress) {
        String url = AppUrls.getAlarmUrl();
        Logger.log("Alarms Url : " + url);
        get(url, callBack, AlarmsModel.getInstance(), showProgress);
    }

    /*
     * Trip History
     * */

    public void getTripHistory(String imei, String startDate, String endDate, String alarmType, String replayType, final Object model, final CallBack callBack, boolean showProgress) {
        // The values go into the template unencoded and in this order, so the dates, alarm type
        // and replay type must already be URL-safe.
        String url = String.format(AppUrls.getTripHistoryUrl(), imei, startDate, endDate, alarmType, replayType);
        Logger.log("Trip history url :: " + url);
        get(url, callBack, model, showProgress);
    }

}
