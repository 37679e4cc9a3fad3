/*
 * Fetches the application branch list from a fixed AppUrls address through the inherited get. The
 * reply is parsed into AppBranchesModel's class and reaches the caller only through the callback,
 * which is not called on network, token or parse failure.
 */
package com.valvivel.appServices;

import android.app.Activity;

import com.valvivel.appDataModels.AppBranchesModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class AppBranchesService extends BaseService {
    public AppBranchesService(Activity act) {
        super(act);
    }

    /*
     * Get application branches service call
     * */

    public void getAppBranches(final CallBack callBack, boolean showProgress) {
        String url = AppUrls.getAppBranchesUrl();
        Logger.log("App Branches url :: " + url);
        get(url, callBack, AppBranchesModel.getInstance(), showProgress);
    }
}
