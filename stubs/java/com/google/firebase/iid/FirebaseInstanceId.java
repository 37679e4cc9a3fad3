// Stand-in for Firebase's FirebaseInstanceId: makes one random token per install and keeps it in the app's SharedPreferences.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_instance_id";
    private static final String TOKEN_KEY = "token";

    private static FirebaseInstanceId instance;
    private static Context sContext;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    static synchronized void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The install's token, made on first use. Null when no context can be found.
     */
    public synchronized String getToken() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN_KEY, null);
        // The token is made at once here, whereas Firebase's getToken gives null until its token
        // has been fetched.
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }

    /**
     * The running app's Application, asked afresh each time from the framework's hidden
     * ActivityThread; failing that, the context a FirebaseInstanceIdService lent.
     */
    private static synchronized Context getContext() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application instanceof Application) {
                return (Application) application;
            }
        } catch (ReflectiveOperationException ignore) {
            // No framework to ask.
        }
        return sContext;
    }
}
