/*
 * Robolectric tests that hand Firebase data messages to the app's messaging service, then check
 * what the app does with them. They cover the per-kind badge counts kept in preferences, the count
 * broadcast to a launcher, and the text, icon, sound and wake lock of the posted notification.
 * They also cover which screen opens when the notification's PendingIntent is replayed into
 * MainActivity, or passes through SplashActivity when the app is closed. Each test gets a backend
 * started in setUp and stopped in tearDown, and a launcher registered for the badge action so
 * there is a receiver to broadcast to. The last test checks that a refreshed FCM token is saved
 * and then registered with the backend at login.
 */
package com.valvivel;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appActivities.SplashActivity;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.coreTracking.alerts.AlertsPagerFragment;
import com.valvivel.appFragments.geoFence.GeoFenceFragment;
import com.valvivel.appFragments.maintenance.TaskNotificationFragment;
import com.valvivel.appUtils.AppPreferences;
import com.valvivel.appUtils.NotificationUtil.MyFirebaseInstanceIDService;
import com.valvivel.appUtils.NotificationUtil.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendData;
import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications through the Firebase stand-in: badge, sound, the screen a tap opens, the token (issue 15).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Action of the badge broadcast; setUp registers a receiver for it and launcherBadge searches
     * sent broadcasts for it, so both must use the same string.
     */
    private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    private TrackingBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test; the login calls in the tests talk to it, and tearDown stops it
        // so the next test starts clean.
        backend = AppHost.startBackend();
        app = RuntimeEnvironment.getApplication();
        // the phone's launcher: one that takes badge counts by the common broadcast
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        // Makes the shadow package manager resolve the badge intent to this one launcher, so a
        // query for its receivers is not empty.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_ACTION), launcher);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds the data map a message carries. A null badge leaves the "badge" key out altogether,
     * which pushWithoutBadgeShowsNothing relies on; sound is always put, even when empty.
     */
    private static Map<String, String> push(String kind, String badge, String sound) {
        Map<String, String> data = new HashMap<>();
        data.put("notificationFor", kind);
        data.put("title", "Truck 1");
        data.put("alerts", kind + " message");
        if (badge != null) {
            data.put("badge", badge);
        }
        data.put("sound", sound);
        return data;
    }

    private static void deliver(Map<String, String> data) {
        // Each delivery builds and creates a new service and calls onMessageReceived directly, so
        // everything it does has finished when deliver returns.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> notifications() {
        // Reads every notification currently posted; a notification that replaced an earlier one
        // shows up as the single entry.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The count in the last badge broadcast to the launcher. */
    private int launcherBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the newest broadcast backwards so the latest badge count wins. Returns -1
        // when none was sent, keeping that apart from a real count of 0.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE_ACTION.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    /** Taps the notification: starts what its PendingIntent holds. */
    private MainActivity tap(Notification notification) {
        // The shadow keeps the Intent the PendingIntent was built with; setup() then drives
        // MainActivity through create, start and resume as a tap would.
        Intent saved = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(MainActivity.class, saved).setup().get();
    }

    @Test
    public void alertPushNotifiesAndOpensTheAlertsOfAllVehicles() {
        AppHost.loginToDashboard("demo", "demo123", false);
        deliver(push("alerts", "5", "2"));

        // Badge "5" is kept as a string in preferences and reaches the launcher as the int 5.
        assertEquals("5", AlthurayaTrackingApplication.mPref.getAlertBadgesCount());
        assertEquals(5, launcherBadge());
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Truck 1", shadowOf(n).getContentTitle().toString());
        assertEquals("alerts message", shadowOf(n).getContentText().toString());
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        // Sound code "2" resolves to the raw resource two, addressed through the app's
        // android.resource URI.
        assertEquals("android.resource://com.valvivel/" + R.raw.two, n.sound.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        MainActivity main = tap(n);
        AppHost.waitForScreen(main, AlertsPagerFragment.class);
        // Opening the alerts screen sets the came-from-dashboard flag, empties the alert count to
        // "" and broadcasts 0 to the launcher.
        assertTrue(AlthurayaTrackingApplication.mPref.getAlertFromDashboard());
        assertEquals("", AlthurayaTrackingApplication.mPref.getAlertBadgesCount());
        assertEquals(0, launcherBadge());
        main.onBackPressed();
        AppHost.waitForScreen(main, MainDashBoardFragment.class);
    }

    @Test
    public void fenceAndTaskPushesKeepTheirOwnBadgeAndOpenTheirOwnScreen() {
        AppHost.loginToDashboard("demo", "demo123", false);
        AppPreferences pref = AlthurayaTrackingApplication.mPref;
        deliver(push("fence", "3", ""));
        // A fence push only touches the geofence count; alert and task counts stay "".
        assertEquals(Arrays.asList("", "3", ""), Arrays.asList(pref.getAlertBadgesCount(), pref.getGeoFenceBadgesCount(), pref.getTaskBadgesCount()));
        assertEquals(3, launcherBadge());
        MainActivity main = tap(notifications().get(0));
        AppHost.waitForScreen(main, GeoFenceFragment.class);
        // Opening the geofence screen empties only its own count.
        assertEquals("", pref.getGeoFenceBadgesCount());

        deliver(push("task", "4", ""));
        deliver(push("fence", "7", ""));
        // The fence count was emptied, then set to 7 by the second fence push; the task count
        // keeps 4 because its screen was never opened.
        assertEquals(Arrays.asList("", "7", "4"), Arrays.asList(pref.getAlertBadgesCount(), pref.getGeoFenceBadgesCount(), pref.getTaskBadgesCount()));
        // one notification at a time: the later replaces the earlier
        assertEquals(1, notifications().size());
        assertEquals("fence message", shadowOf(notifications().get(0)).getContentText().toString());
    }

    @Test
    public void soundCodesPickTheirTones() {
        List<String> sounds = new ArrayList<>();
        // Eight codes against eight expected tones, pairwise: "1" one_, "2" two, "3" five, "8"
        // eight, "9" nine, "20" twnty, "4" all_other, and "" the default notification tone. Each
        // delivery replaces the one notification, so get(0) is always the latest.
        for (String code : new String[]{"1", "2", "3", "8", "9", "20", "4", ""}) {
            deliver(push("alerts", "1", code));
            sounds.add(notifications().get(0).sound.toString());
        }
        List<String> expected = new ArrayList<>();
        for (int raw : new int[]{R.raw.one_, R.raw.two, R.raw.five, R.raw.eight, R.raw.nine, R.raw.twnty, R.raw.all_other}) {
            expected.add("android.resource://com.valvivel/" + raw);
        }
        expected.add(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        assertEquals(expected, sounds);
    }

    @Test
    public void pushWithoutBadgeShowsNothing() {
        try {
            // Without a badge the service throws NumberFormatException out of onMessageReceived;
            // if nothing is thrown the test fails.
            deliver(push("task", null, "1"));
            fail("a missing badge is not a number");
        } catch (NumberFormatException expected) {
            // as the code has it: the service stops before the notification
        }
        // The exception came before anything was posted.
        assertEquals(0, notifications().size());
    }

    @Test
    public void notificationTappedWhileTheAppIsClosedOpensThroughTheSplash() {
        AppHost.loginToDashboard("demo", "demo123", true);
        // The launch intent carrying notificationFor is what a tap reaches while the app is
        // closed.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher.putExtra("notificationFor", "task");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advances the main looper by four seconds before reading the next started activity,
        // giving the splash's delayed work time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash passes notificationFor on as forWhat and sends a badge count of 0.
        assertEquals("task", next.getStringExtra("forWhat"));
        assertEquals(0, launcherBadge());

        // Feeds the intent the splash started straight into MainActivity, which then opens the
        // task screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHost.waitForScreen(main, TaskNotificationFragment.class);
        main.onBackPressed();
        AppHost.waitForScreen(main, MainDashBoardFragment.class);
    }

    @Test
    public void refreshedTokenIsSentAtLogin() {
        // Calls onTokenRefresh directly; the token from FirebaseInstanceId is then expected in
        // preferences.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AlthurayaTrackingApplication.mPref.getFCMToken());

        AppHost.loginToDashboard("demo", "demo123", false);
        List<String> devices = new ArrayList<>();
        // Holds the lock on the backend data while copying the device list.
        synchronized (backend.data()) {
            for (BackendData.Device d : backend.data().devices) {
                devices.add(d.user + ":" + d.token);
            }
        }
        // Each device is rendered as user:token; the login must have registered this token for
        // user id 15.
        assertTrue(devices.contains("15:" + token));
    }
}
