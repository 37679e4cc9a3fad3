/*
 * Point-of-interest calls made over the inherited get. They fetch the POI list (POIListModel),
 * load one category's data for add or edit (EditPOIModel), and add, update or delete a POI, those
 * last calls parsed as GeneralModel. Arguments are formatted into AppUrls templates, and replies
 * reach the caller only through the callback.
 */
package com.valvivel.appServices;

import android.app.Activity;
import android.net.Uri;

import com.valvivel.appDataModels.EditPOIModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.POIListModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class PointOfInterestService extends BaseService {
    public PointOfInterestService(Activity act) {
        super(act);
    }

    /*
     * POI list
     * */

    public void getPOIList(final CallBack callBack, boolean showProgress) {
        String url = AppUrls.getPoiListUrl();
        Logger.log("POI list url :: " + url);
        get(url, callBack, POIListModel.getInstance(), showProgress);
    }

    /*
     * Load POI data for add/edit
     * */

    public void getLoadAddPOI(String poiCatId, final CallBack callBack, boolean showProgress) {
        // poiCatId is inserted unencoded and selects which category's data comes back.
        String url = String.format(AppUrls.getLoadAddPOIUrl(), poiCatId);
        Logger.log("Load add poi url :: " + url);
        get(url, callBack, EditPOIModel.getInstance(), showProgress);
    }

    /*
     * Add or update POI
     * */

    public void updatePOI(String poiCatId, String poiName, String desc, String latitude, String longitude, String radius, String keywords, String poiId, final CallBack callBack, boolean showProgress) {
        // The free-text name, description and keywords are URI-encoded. The category, coordinates,
        // radius and poiId go in as given, so they must already be plain URL-safe strings such as
        // 25.2 or 150.
        String url = String.format(AppUrls.getUpdatePOIUrl(), poiCatId, Uri.encode(poiName), Uri.encode(desc), latitude, longitude, radius, Uri.encode(keywords), poiId);
        Logger.log("update poi url :: " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgress);
    }

    /*
     * Delete POI
     * */

    public void deletePoi(String poiId, final CallBack callBack, boolean showProgress) {
        // poiId goes into the URL unencoded, and the reply is parsed as GeneralModel.
        String url = String.format(AppUrls.getDeletePoiUrl(), poiId);
        Logger.log("deletePoi url :: " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgress);
    }
}
