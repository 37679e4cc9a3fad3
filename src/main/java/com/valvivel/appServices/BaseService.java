/*
 * Shared request plumbing for every service. Each request method first checks for a connected
 * mobile or Wi-Fi network and, if there is none, shows a single network-error dialog. Otherwise it
 * may show a progress dialog and sends an asynchronous AQuery request that expects JSON. In the
 * response callback, a reply whose response.code is -2 is dropped; any other reply is turned by
 * Gson into a new instance of the model argument's class and passed to CallBack.invoke. Every
 * response path dismisses the progress dialog, and failures are only logged, so the caller gets no
 * callback on error.
 */
package com.valvivel.appServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appUtils.AppPreferences;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.Logger;
import com.valvivel.appUtils.progressDialog.ServiceProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseService {
    /**
     * AQuery bound to the constructor's activity; it runs all three request methods
     * asynchronously.
     */
    AQuery aq;
    /**
     * Activity used for the connectivity lookup, the network-error dialog and the progress dialog.
     */
    Activity context;
    /**
     * Preferences helper built from the same activity and available to subclasses.
     */
    protected AppPreferences mPref;

    private final String SERVER_PROB_MSG = "There is some problem with server, We can't connect you right now, Please try again later.";

    /**
     * Holds the network-error dialog while it is open, otherwise null. A non-null value stops
     * showErrorAlert from opening a second dialog.
     */
    Dialog mDialog;

    /**
     * The AQuery, the context and the preferences all come from this one activity.
     */
    public BaseService(Activity act) {
        aq = new AQuery(act);
        context = act;
        mPref = new AppPreferences(context);
    }

    /**
     * Sends a GET for url and, on success, passes a Gson-built object to callBack. model is used
     * only for its class, so the caller receives a new object, not the instance passed in. There
     * is no callback when offline, on a non-accepted status, on a null body, on a -2 token code or
     * on a parse error.
     */
    public void get(final String url, final CallBack callBack, final Object model, boolean showProgress) {
        // When offline, only the alert is shown; no progress dialog opens and no callback runs.
        if (!isNetworkOnline()) {
            showErrorAlert("Make sure you have internet connection and try again.");
        } else {
            handleProgressBar(showProgress);
            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    // Code 101 is accepted alongside Constants.STATUS_OK. Any other code logs the
                    // status and error, closes the dialog and ends without a callback.
                    if (status.getCode() == Constants.STATUS_OK || status.getCode() == 101) {

                        if (json != null) {
                            Logger.log("JSON::" + json.toString());
                            if (isTokenInvalid(json)) {
                                // invalid token: the callback is not invoked
                                dismissProgressBar();
                            } else {
                                Gson gson = new Gson();
                                Object object;
                                try {
                                    // Only JsonParseException is caught here. Gson's syntax and
                                    // type-mismatch errors derive from it, so a body that does not
                                    // fit the model is logged and the method returns without a
                                    // callback.
                                    object = gson.fromJson(json.toString(), model.getClass());
                                } catch (JsonParseException e) {
                                    dismissProgressBar();
                                    showServerError(status);
                                    return;
                                }
                                // Because the dialog is dismissed before invoke, it is already
                                // gone whenever the callback runs.
                                dismissProgressBar();
                                callBack.invoke(object);
                            }
                        } else {
                            dismissProgressBar();
                            showServerError(status);
                        }
                    } else {
                        Logger.log("AjaxStatus: " + status.getCode());
                        Logger.log("There is some problem in server" + status.getError());
                        dismissProgressBar();
                    }
                }
            });
        }
    }

    /**
     * Returns true only when the body has an object named response whose code reads as the int -2.
     * For example, {response:{code:-2}} gives true and {response:{code:1}} gives false. A missing
     * response or code, or a code that is not numeric, throws JSONException and yields false, so
     * such replies go on to parsing.
     */
    private boolean isTokenInvalid(JSONObject json) {
        try {
            JSONObject response = json.getJSONObject("response");
            int code = response.getInt("code");
            if (code == -2) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Follows the same flow as get, but sends params in a POST and never checks the HTTP status:
     * any non-null JSON body is handled. Here every exception during parsing or inside the
     * callback is caught and logged, whereas get catches only parse errors.
     */
    public void post(final String url, HashMap<String, String> params, final CallBack callBack, final Object model, boolean showProgress) {
        if (!isNetworkOnline()) {
            showErrorAlert("Make sure you have internet connection and try again.");
        } else {
            handleProgressBar(showProgress);
            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    // Without a body nothing is parsed; only the status is logged and no callback
                    // runs.
                    if (json != null) {
                        try {
                            Logger.log("JSON:: " + json.toString());

                            if (isTokenInvalid(json)) {
                                // invalid token: the callback is not invoked
                                dismissProgressBar();
                            } else {
                                Gson gson = new Gson();
                                Object object = gson.fromJson(json.toString(), model.getClass());
                                dismissProgressBar();
                                // invoke sits inside the try, so an exception thrown by the
                                // callback is caught below and logged like a server failure.
                                callBack.invoke(object);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressBar();
                            showServerError(status);
                        }
                    } else {
                        dismissProgressBar();
                        showServerError(status);
                    }
                }
            });
        }
    }

    /**
     * Posts a map whose values are Objects rather than Strings and parses any non-null body.
     * Unlike get and post, it skips the -2 token check, so such a reply reaches the callback like
     * any other.
     */
    public void post_with_file(final String url, HashMap<String, Object> params, final CallBack callBack, final Object model, boolean showProgress) {
        if (!isNetworkOnline()) {
            showErrorAlert("Make sure you have internet connection and try again.");
        } else {
            handleProgressBar(showProgress);
            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    if (json != null) {
                        try {
                            Gson gson = new Gson();
                            // Parsing happens before the JSON is logged, so a body that fails to
                            // parse is never written to the log.
                            Object object = gson.fromJson(json.toString(), model.getClass());
                            Logger.log("JSON::" + json.toString());
                            dismissProgressBar();
                            callBack.invoke(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressBar();
                            showServerError(status);
                        }
                    } else {
                        dismissProgressBar();
                        showServerError(status);
                    }
                }
            });
        }
    }

    /**
     * Only writes the status error and code to the log; nothing is shown to the user.
     */
    private void showServerError(AjaxStatus status) {
        Logger.log("status.getError(): " + status.getError());
        Logger.log("status.getCode(): " + status.getCode());
    }

    /**
     * Returns true only when the mobile or the Wi-Fi network reports CONNECTED; other network
     * types are not consulted. Any exception, such as a null ConnectivityManager causing a
     * NullPointerException, yields false.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first. Wi-Fi is looked up only when the mobile network is absent
            // or not connected.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return status;
        }
        return status;
    }

    /**
     * Shows the connectivity dialog with the given message unless one is already open, so repeated
     * offline calls produce a single dialog.
     */
    private void showErrorAlert(String message) {
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Network Connectivity Error!");
            builder.setMessage(message);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // cancel also fires the cancel listener, which clears mDialog; the dismiss and
                    // the reset that follow repeat that outcome.
                    dialog.cancel();
                    dialog.dismiss();
                    mDialog = null;
                }
            });

            // Back cancels the dialog without OK, so that path also lets the next error show
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mDialog = null;
                }
            });
            mDialog = builder.create();
            mDialog.show();
        }
    }

    /**
     * Loads url into iv through the application's shared Volley ImageLoader. drawableImg serves
     * both as the placeholder shown while loading and as the error image. Nothing happens if the
     * loader is null, and any exception is printed and ignored.
     */
    public static void downloadImageWithVolley(String url, ImageView iv, int drawableImg) {
        try {
            ImageLoader imageLoader = AlthurayaTrackingApplication.getInstance().getImageLoader();
            if (imageLoader != null) {
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv, drawableImg, drawableImg);
                imageLoader.get(url, listener);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Opens the progress dialog only when asked. The response paths call dismissProgressBar
     * whether or not it was shown.
     */
    private void handleProgressBar(boolean showProgress) {
        if (showProgress) {
            ServiceProgressDialog.showDialog(context);
        }
    }

    /**
     * Static, so code can close the progress dialog without holding a service instance.
     */
    public static void dismissProgressBar() {
        ServiceProgressDialog.dismissDialog();
    }
}
