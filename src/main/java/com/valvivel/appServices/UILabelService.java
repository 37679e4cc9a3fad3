/*
 * Fetches UI labels of one type through the inherited get. The caller's model decides the class
 * the reply is parsed into.
 */
package com.valvivel.appServices;

import android.app.Activity;

import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class UILabelService extends BaseService {

    public UILabelService(Activity act) {
        super(act);
    }

    /*
     * get label service
     * */

    public void getLabel(String type, Object model, final CallBack callBack, boolean showProgress) {
        // type goes into the template unencoded.
        String url = String.format(AppUrls.getUiLabelsUrl(), type);
        Logger.log("Label Url : " + url);
        get(url, callBack, model, showProgress);
    }
}
