/*
 * Submits a contact form with one GET request. The URL carries the URI-encoded name, phone, email,
 * subject and message, plus the value from Util.getIPAddress, and the reply is parsed as
 * GeneralModel.
 */
package com.valvivel.appServices;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;
import com.valvivel.appUtils.Util;

public class ContactUsService extends BaseService {

    /**
     * Private copy of the constructor's activity; it hides BaseService's package-private context,
     * and both hold the same object.
     */
    private Activity context;

    public ContactUsService(Activity act) {
        super(act);
        this.context = act;
    }

    /*
     * Submit contact us service
     * */

    public void submitContactUs(String name, String phone, String email, String subject, String message, final CallBack callBack, boolean showProgress) {
        // The cast requires the constructor's activity to be a FragmentActivity, or this line
        // throws ClassCastException. The IP value is inserted unencoded.
        String url = String.format(AppUrls.getSubmitContactUsUrl(), Uri.encode(name), Uri.encode(phone), Uri.encode(email), Uri.encode(subject), Uri.encode(message), Util.getIPAddress((FragmentActivity) context));
        Logger.log("Submit Contact us url ::: " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgress);
    }
}
