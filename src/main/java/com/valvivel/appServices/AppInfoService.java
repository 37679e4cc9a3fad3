/*
 * Requests application information from a fixed AppUrls address through the inherited get. No
 * arguments go into the URL, and an object of AppInfoModel's class is passed to the callback.
 */
package com.valvivel.appServices;

import android.app.Activity;

import com.valvivel.appDataModels.AppInfoModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class AppInfoService extends BaseService {
    public AppInfoService(Activity act) {
        super(act);
    }

    /*
     * this is used to get application information
     * */

    public void getAppInfo(final CallBack callBack, boolean showProgress) {

        String url = AppUrls.getInfoUrl() ;
        Logger.log("App info url : " + url);
        get(url,callBack, AppInfoModel.getInstance(), showProgress) ;
    }
}
