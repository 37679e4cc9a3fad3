/*
 * Logs in by sending the URI-encoded user name and password in a GET URL and parsing the reply as
 * UserModel. Logs out through a fixed URL parsed as GeneralModel. Both go through the inherited
 * get, with its offline and error handling.
 */
package com.valvivel.appServices;

import android.app.Activity;
import android.net.Uri;

import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.UserModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class LoginService extends BaseService {

    public LoginService(Activity act) {
        super(act);
    }

    /*
     * do user login
     * */

    public void doLogin(String userName, String password, final CallBack callBack, boolean showProgress) {

        // The same template is formatted twice; this copy, holding the real password, is the only
        // one sent.
        String url = String.format(AppUrls.getLoginUrl(), Uri.encode(userName), Uri.encode(password));
        // the password is masked in the log
        Logger.log("Login url :: " + String.format(AppUrls.getLoginUrl(), Uri.encode(userName), "****"));
        get(url, callBack, UserModel.getInstance(), showProgress);
    }

    /*
     * To do logout
     * */

    public void doLogout(final CallBack callBack, boolean showProgress) {
        // Logout adds nothing to the URL, so any session state must travel outside it.
        String url = AppUrls.getLogoutUrl();
        Logger.log("Logout Url :: " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgress);
    }
}
