/*
 * Handles Firebase instance ID token refreshes: it reads the newly issued token, saves it through
 * the application's shared preference holder and logs that the token changed.
 */
package com.valvivel.appUtils.NotificationUtil;

import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appUtils.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * This a service class For firebase Instance ID
 */

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AlthurayaTrackingApplication.mPref.setFCMToken(refreshedToken);
        Logger.log(" FCM token refreshed");
    }
}
