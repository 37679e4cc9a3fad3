/*
 * Receives Firebase data messages and routes them by their notificationFor value. Follow-up
 * messages pass a vehicle ID and ignition state straight to the registered listener and show
 * nothing. Alert, geo-fence and task messages each save their badge count under their own
 * preference, set the launcher badge, then post a notification that opens MainActivity, plays a
 * selected raw sound and wakes the screen. Messages of any other type are ignored.
 */
package com.valvivel.appUtils.NotificationUtil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.valvivel.R;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appInterfaces.OnFollowUpVehicleIgnitionListener;
import com.valvivel.appUtils.Constants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * This a service class for Firebase Notification
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static, so one listener is shared by every service instance; while it is null, follow-up
     * messages are read and then dropped.
     */
    private static OnFollowUpVehicleIgnitionListener mOnFollowUpVehicleIgnitionListener;
    /**
     * Every posted notification uses this one ID, so a new notification replaces the one already
     * shown instead of stacking.
     */
    private static final int APP_NOTIFICATION_ID = 1000;
    /**
     * Prefix of the intent action; sendNotification appends the request ID to it.
     */
    private static String PASSING_DATA = "passing_data";

    /**
     * Replaces any earlier listener; passing null stops follow-up delivery.
     */
    public static void setOnFollowUpVehicleIgnitionListener(OnFollowUpVehicleIgnitionListener listener) {
        mOnFollowUpVehicleIgnitionListener = listener;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            // Concatenating with an empty string turns a missing key into the text "null", which
            // matches no slug, so such a message falls through every branch.
            String notificationFor = "" + data.get(NotificationSlugs.NOTIFICATION_FOR);
            String title = "";
            // Title stays empty when the payload has no title key.
            if (data.containsKey("title")) {
                title = data.get("title");
            }
            if (notificationFor.equalsIgnoreCase(NotificationSlugs.FOR_FOLLOWUP)) {
                String vehicleId = data.get(FollowUpKeys.VEHICLE_ID);
                // Ignition counts as on only when the value is "1" in any case; any other value
                // means off.
                boolean ignition = data.get(FollowUpKeys.IGNITION_STATUS).equalsIgnoreCase("1");

                if (mOnFollowUpVehicleIgnitionListener != null) {
                    mOnFollowUpVehicleIgnitionListener.onChangeIgnition(vehicleId, ignition);
                }

            } else if (notificationFor.equalsIgnoreCase(NotificationSlugs.FOR_ALERTS)) {
                String message = data.get(Alerts.MESSAGE);
                String badgeCount = data.get(Alerts.BADGE);
                String sound = data.get(Alerts.SOUND);
                // Each type keeps its badge count in its own preference, but the launcher badge is
                // overwritten with the latest message's count.
                AlthurayaTrackingApplication.mPref.setAlertBadgesCount(badgeCount);
                ShortcutBadger.applyCount(this, Integer.valueOf(badgeCount));
                sendNotification(title, message, NotificationSlugs.FOR_ALERTS, sound);
            } else if (notificationFor.equalsIgnoreCase(NotificationSlugs.FOR_GEO_FENCE)) {
                String message = data.get(GeoFence.MESSAGE);
                String badgeCount = data.get(GeoFence.BADGE);
                String sound = data.get(GeoFence.SOUND);
                AlthurayaTrackingApplication.mPref.setGeoFenceBadgesCount(badgeCount);
                ShortcutBadger.applyCount(this, Integer.valueOf(badgeCount));
                sendNotification(title, message, NotificationSlugs.FOR_GEO_FENCE, sound);
            } else if (notificationFor.equalsIgnoreCase(NotificationSlugs.FOR_NOTIFICATION_TASK)) {
                String message = data.get(NotificationTask.MESSAGE);
                String badgeCount = data.get(NotificationTask.BADGE);
                String sound = data.get(NotificationTask.SOUND);
                AlthurayaTrackingApplication.mPref.setTaskBadgesCount(badgeCount);
                ShortcutBadger.applyCount(this, Integer.valueOf(badgeCount));
                sendNotification(title, message, NotificationSlugs.FOR_NOTIFICATION_TASK, sound);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void sendNotification(String title, String messageBody, String notificationFor, String sound) {
        // The current time cut to an int serves as the PendingIntent request code and as the
        // action suffix, so each notification gets its own PendingIntent rather than reusing an
        // earlier one that carries an older notificationFor extra.
        int requestID = (int) System.currentTimeMillis();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra(Constants.NOTIFICATION_FOR_KEY, notificationFor);
        notificationIntent.setAction(PASSING_DATA + requestID);
        // A service has no task of its own, so NEW_TASK is needed to start an activity; CLEAR_TASK
        // also clears the existing task so MainActivity starts afresh.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, notificationIntent, 0);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A null or empty sound code keeps the system default notification sound.
        if (sound != null && !sound.isEmpty()) {
            defaultSoundUri = getUriFromRaw(sound);
        }
        android.support.v7.app.NotificationCompat.Builder notifyBuilder = new android.support.v7.app.NotificationCompat.Builder(getApplicationContext());
        notifyBuilder.setContentTitle(title);
        notifyBuilder.setContentText(messageBody);
        notifyBuilder.setSmallIcon(R.drawable.app_icon);
        notifyBuilder.setContentIntent(contentIntent);
        notifyBuilder.setSound(defaultSoundUri);
        notifyBuilder.setAutoCancel(false);
        // White light blinking 500 ms on and 2000 ms off.
        notifyBuilder.setLights(ContextCompat.getColor(this, R.color.white), 500, 2000);
        Notification notification = notifyBuilder.build();
        try {
            NotificationManager notificationManager = getNotificationService(this);
            // Set on the built notification, this flag overrides the earlier setAutoCancel(false),
            // so tapping dismisses the notification.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(APP_NOTIFICATION_ID, notification);
            // Runs only after notify succeeds; any exception inside this block is printed and the
            // notification is not retried.
            wakeUPScreen(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a sound code from the payload to a bundled raw resource; a code with no branch here,
     * such as "4", gets all_other.
     */
    private Uri getUriFromRaw(String sound) {
        int rawID = R.raw.all_other;
        if (sound.equalsIgnoreCase("1")) {
            rawID = R.raw.one_;
        } else if (sound.equalsIgnoreCase("2")) {
            rawID = R.raw.two;
        } else if (sound.equalsIgnoreCase("3")) {
            rawID = R.raw.five;
        } else if (sound.equalsIgnoreCase("8")) {
            rawID = R.raw.eight;
        } else if (sound.equalsIgnoreCase("9")) {
            rawID = R.raw.nine;
        } else if (sound.equalsIgnoreCase("20")) {
            rawID = R.raw.twnty;
        }
        // Builds an android.resource URI from the package name and the numeric resource ID.
        return Uri.parse("android.resource://" + getPackageName() + "/" + rawID);
    }

    private static void wakeUPScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the
        // lock is taken.
        PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
        // The timeout releases the lock by itself after 15 seconds, so nothing has to release it
        // explicitly.
        wl.acquire(15000);
    }

    public static NotificationManager getNotificationService(Context context) {
        return (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Payload keys read for follow-up messages.
     */
    public static class FollowUpKeys {
        public static final String VEHICLE_ID = "vehicleID";
        public static final String IGNITION_STATUS = "ign";
    }

    /**
     * NOTIFICATION_FOR is the payload key; the other values are compared against it ignoring case.
     */
    public static class NotificationSlugs {
        public static final String NOTIFICATION_FOR = "notificationFor";
        public static final String FOR_FOLLOWUP = "followUP";
        public static final String FOR_ALERTS = "alerts";
        public static final String FOR_GEO_FENCE = "fence";
        public static final String FOR_NOTIFICATION_TASK = "task";

    }


    /**
     * Alerts, GeoFence and NotificationTask hold identical key strings, so message, badge and
     * sound are read from the same keys for each type.
     */
    public static class Alerts {
        public static final String MESSAGE = "alerts";
        public static final String BADGE = "badge";
        public static final String SOUND = "sound";
    }

    public static class GeoFence {
        public static final String MESSAGE = "alerts";
        public static final String BADGE = "badge";
        public static final String SOUND = "sound";
    }

    public static class NotificationTask {
        public static final String MESSAGE = "alerts";
        public static final String BADGE = "badge";
        public static final String SOUND = "sound";
    }

}
