/*
 * Fetches a report of the given type for one device and date range through the inherited get. The
 * caller's model decides the class Gson parses into, and none of the four values is encoded.
 */
package com.valvivel.appServices;

import android.app.Activity;

import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class ReportService extends BaseService {

    public ReportService(Activity act) {
        super(act);
    }

    /*
     * get reports
     * */

    public void getReports(String reportType, String imei, String startDate, String endDate, Object model, final CallBack callBack, boolean showProgress) {
        String url = String.format(AppUrls.getReportsUrl(), reportType, imei, startDate, endDate);
        Logger.log("reports url :: " + url);
        get(url, callBack, model, showProgress);
    }
}
