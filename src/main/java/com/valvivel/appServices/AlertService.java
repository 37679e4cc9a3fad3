/*
 * Builds alert request URLs from AppUrls templates and passes each one to the inherited get, which
 * checks connectivity, sends the request and turns the JSON reply into an object of the model's
 * class. When listing alerts, the caller supplies the model. Marking alerts read and deleting them
 * both parse into GeneralModel's class.
 */
package com.valvivel.appServices;

import android.app.Activity;
import android.net.Uri;

import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class AlertService extends BaseService {

    /**
     * Read-state filter codes, kept as strings: 1 means read, 0 means unread and 2 means all.
     */
    public static final String READ_ALERTS = "1";
    public static final String UNREAD_ALERTS = "0";
    public static final String ALL_ALERTS = "2";

    public AlertService(Activity act) {
        super(act);
    }

    /*
     * All alerts list
     * */

    public void getAlerts(String searchKeyWord, String alertType, String startRecord, String recordPerPage, String trackerId, final Object model, final CallBack callBack, boolean showProgress) {
        // The arguments fill the template's placeholders in exactly this order. Only the search
        // keyword is URI-encoded, so alertType, the paging values and trackerId must already be
        // URL-safe.
        String url = String.format(AppUrls.getAlertsUrl(), alertType, startRecord, recordPerPage, trackerId, Uri.encode(searchKeyWord));
        Logger.log("All alerts url :: " + url);
        get(url, callBack, model, showProgress);
    }

    /*
     * Mark the given alerts as read
     * */

    public void readAlerts(String alertIds, final CallBack callBack, boolean showProgress) {
        // alertIds is inserted as given, so several ids must already be joined in the form the
        // server's template expects.
        String url = String.format(AppUrls.getReadAlertsUrl(), alertIds);
        Logger.log("read alerts url :: " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgress);
    }

    /*
     * Delete the given alerts
     * */

    public void deleteAlerts(String alertIds, final CallBack callBack, boolean showProgress) {
        // As in readAlerts, the ids go into the URL unencoded and the reply is parsed as
        // GeneralModel.
        String url = String.format(AppUrls.getDeleteAlertsUrl(), alertIds);
        Logger.log("delete alerts url :: " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgress);
    }
}
