// Stand-in for Firebase's FirebaseInstanceIdService: a plain Service whose subclass hears of a new token in onTokenRefresh; it also lends FirebaseInstanceId its context.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.setContext(this);
    }

    /**
     * Called when the instance id token has been made or changed.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
