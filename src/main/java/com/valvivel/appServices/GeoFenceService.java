/*
 * Fetches one page of geofences through the inherited get, with the paging values and a search
 * term in the URL, and parses the reply as GeoFenceModel.
 */
package com.valvivel.appServices;

import android.app.Activity;
import android.net.Uri;

import com.valvivel.appDataModels.GeoFenceModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class GeoFenceService extends BaseService {

    public GeoFenceService(Activity act) {
        super(act);
    }

    /*
     * Geo Fence List Service call
     * */

    public void getGeoFenceList(String startRecord, String recordPerPage, String search, final CallBack callBack, boolean showProgress) {
        // Only the search term is URI-encoded; startRecord and recordPerPage go in exactly as
        // given.
        String url = String.format(AppUrls.getGeoFenceUrl(), startRecord, recordPerPage, Uri.encode(search));
        Logger.log("GeoFence url :: " + url);
        get(url, callBack, GeoFenceModel.getInstance(), showProgress);
    }
}
