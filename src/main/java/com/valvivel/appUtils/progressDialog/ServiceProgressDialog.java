package com.valvivel.appUtils.progressDialog;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One progress dialog at a time, shown while a service request runs and dismissed when its
 * response arrives.
 */
public class ServiceProgressDialog {

    private static ProgressDialog mProgressDialog;
    /**
     * Kept only to recognise the same activity in showDialog; it is cleared on every dismiss.
     */
    private static Activity mActivity;

    /**
     * Keeps the dialog already showing for the same activity; a dialog of another activity is
     * dismissed first. Nothing is shown for a missing or finishing activity.
     */
    public static void showDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Repeated requests from one screen share a single dialog, so the first dismissDialog
        // closes it for all of them.
        if (mProgressDialog != null && mProgressDialog.isShowing() && mActivity == activity) {
            return;
        }
        dismissDialog();
        try {
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setIndeterminate(true);
            // Back still closes it, so a response that never dismisses it cannot block the screen.
            mProgressDialog.setCancelable(true);
            // A touch outside does not close the dialog; only Back does.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mActivity = activity;
            mProgressDialog.show();
        } catch (Exception ignore) {
            // the activity window is gone
            mProgressDialog = null;
            mActivity = null;
        }
    }

    public static void dismissDialog() {
        if (mProgressDialog != null) {
            try {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception ignore) {
                // the activity window is gone
            }
        }
        // Cleared even when dismiss threw, so the next showDialog starts from nothing.
        mProgressDialog = null;
        mActivity = null;
    }
}
