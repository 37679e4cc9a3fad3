/*
 * The follow-up screen is driven end to end: log in, tap dashboard tile 4, pick a vehicle, then
 * feed GPS fixes through the shadow LocationManager, answer dialogs and permission requests, and
 * send follow-up pushes into MyFirebaseMessagingService. Assertions read the GoogleMap's polylines
 * and markers, the text spoken by the last TextToSpeech, the backend's follow-up records and the
 * main looper's scheduled tasks. The main and map fields are set by showFollowUp and openFollowUp,
 * and the later helpers depend on them, so one of those must run first in each test. Each fix from
 * moveTo is 10 s newer than the one before.
 */
package com.valvivel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.appBase.VehicleListFragment;
import com.valvivel.appFragments.followUp.FollowUpFragment;
import com.valvivel.appUtils.NotificationUtil.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Follow-up (issue 12): dashboard tile 4 -> vehicle list -> FollowUpFragment, the route from the
 * phone to the vehicle, voice guidance along it, the GPS and permission prompts, ignition pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowUpTest {

    /**
     * The phone's first position in most tests; the first point of the drawn route must match it
     * within 1e-5 degrees.
     */
    private static final LatLng PHONE = new LatLng(25.10, 55.18);

    private TrackingBackend backend;
    private Application app;
    private LocationManager locationManager;
    /**
     * Starts at the wall clock; moveTo adds 10000 ms for each fix.
     */
    private long fixTime = System.currentTimeMillis();
    private MainActivity main;
    /**
     * Captured through getMapAsync in openFollowUp; it stays null until that callback runs.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Under Robolectric this is shadowed, and simulateLocation hands fixes to the listeners
        // the screen registered.
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void followUpFromDashboardRegistersDrawsRouteAndEndsOnLeaving() {
        grantLocation();
        moveTo(PHONE);
        openFollowUp("Van 2");
        // The intro note has one button, and the backend registration is awaited while the note is
        // still open; the route is drawn only after it is dismissed.
        assertEquals(Arrays.asList("Keep this screen open to follow the vehicle", "OK"), AppHost.texts(shownDialog().getWindow().getDecorView()));
        assertEquals("Follow up", ((TextView) main.findViewById(R.id.actionBarTitle)).getText().toString());
        AppHost.waitUntil(() -> followUps().size() == 1);
        // The backend knows Van 2 by the id 1002, which the pushes below use too.
        assertEquals("1002", followUps().get(0).vehicle);

        List<LatLng> stops = dismissNoteAndWaitForRoute();
        assertEquals(PHONE.latitude, stops.get(0).latitude, 1e-5);
        assertEquals(PHONE.longitude, stops.get(0).longitude, 1e-5);
        List<LatLng> ends = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            ends.add(marker.getPosition());
        }
        // Exactly two markers, at the route's first and last stop, in that order.
        assertEquals(Arrays.asList(stops.get(0), stops.get(stops.size() - 1)), ends);
        List<String> texts = AppHost.texts(AppHost.screen(main).getView());
        // The screen's last two texts are the distance and the duration.
        String distance = texts.get(texts.size() - 2);
        assertTrue(texts.toString(), distance.matches("Distance: \\d+\\.\\d km") && texts.get(texts.size() - 1).matches("Duration: \\d+ mins?"));
        // The shown km value is compared with the route's length; 0.06 km allows for rounding to
        // one decimal (0.05 km at most), e.g. 1234 m shows as 1.2, off by 0.034.
        assertEquals(SphericalUtil.computeLength(stops) / 1000, Double.parseDouble(distance.split(" ")[1]), 0.06);

        main.onBackPressed();
        // Leaving ends the backend record, returns to the vehicle list and shuts down speech.
        AppHost.waitUntil(() -> followUps().isEmpty());
        assertTrue(AppHost.screen(main) instanceof VehicleListFragment);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    /** Back before the vehicle's details come: nothing was opened, so nothing is closed. */
    @Test
    public void leavingBeforeTheVehicleDetailsComeOpensNoFollowUp() {
        grantLocation();
        moveTo(PHONE);
        showFollowUp("Van 2");
        // Back comes before the vehicle's details arrive, so neither the note nor a backend record
        // may appear.
        main.onBackPressed();
        AppHost.waitForScreen(main, VehicleListFragment.class);
        assertNull(shownDialog());
        assertTrue(followUps().isEmpty());
    }

    /** In the background the follow-up, GPS and refresh end, and a reply still on its way starts none again; back in front all start again. */
    @Test
    public void backgroundEndsTheFollowUpAndReturnStartsItAgain() throws Exception {
        grantLocation();
        moveTo(PHONE);
        openFollowUp("Van 2");
        dismissNoteAndWaitForRoute();
        // An ignition-on push for the followed vehicle arms the refresh once its dialog is
        // confirmed; idling one interval lets a refresh run before the app goes to the background.
        push("1002", "1");
        AppHost.waitUntil(() -> shownDialog() != null);
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        int interval;
        synchronized (backend.data()) {
            interval = backend.data().refreshInterval;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval));

        AppHost.toBackground(main);
        AppHost.waitUntil(() -> followUps().isEmpty());
        // A real sleep lets a backend reply still in flight arrive, and the idle then runs its
        // callback, so a restart it caused would show up below.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // A zero next-task time means nothing is left scheduled on the main looper, so the refresh
        // was cancelled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // The old polyline object is kept so that a new one after the return proves routing ran
        // again.
        Polyline before = map.getPolylines().get(0);
        AppHost.toFront(main);
        AppHost.waitUntil(() -> followUps().size() == 1 && map.getPolylines().get(0) != before);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Within 100 m of a step's end its instruction shows and is spoken; within 20 m the next step starts; the last one is arrival. */
    @Test
    public void guidanceSpeaksEachStepNearItsEndAndStopsOnArrival() {
        grantLocation();
        moveTo(PHONE);
        openFollowUp("Van 2");
        List<LatLng> stops = dismissNoteAndWaitForRoute();
        // Start plus three step ends.
        assertEquals(4, stops.size());
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // 105 m from step 1's end is outside the 100 m range, so there is no instruction marker
        // and no speech; at 95 m a fourth marker appears and one line is spoken.
        moveTo(before(stops, 1, 105));
        assertEquals(3, map.getMarkers().size());
        assertTrue(voice.getSpokenTextList().isEmpty());
        moveTo(before(stops, 1, 95));
        assertEquals(4, map.getMarkers().size());
        assertEquals(1, voice.getSpokenTextList().size());
        // 25 m is still in step 1; 15 m is within 20 m, so step 2 starts and the instruction
        // marker goes.
        moveTo(before(stops, 1, 25));
        assertEquals(4, map.getMarkers().size());
        moveTo(before(stops, 1, 15));
        assertEquals(3, map.getMarkers().size());

        // Steps 2 and 3 repeat the pattern: 60 m and 95 m speak, while 10 m moves on to the next
        // step.
        moveTo(before(stops, 2, 60));
        moveTo(before(stops, 2, 10));
        moveTo(before(stops, 3, 95));
        moveTo(before(stops, 3, 25));
        // 25 m from the final end still keeps listening; at 15 m arrival removes the marker and
        // every location listener.
        assertEquals(4, map.getMarkers().size());
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        moveTo(before(stops, 3, 15));
        assertEquals(3, map.getMarkers().size());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        List<String> spoken = voice.getSpokenTextList();
        // One line per step, the last one being the arrival instruction.
        assertEquals(3, spoken.size());
        assertTrue(spoken.toString(), spoken.get(0).matches("Head \\w+") && spoken.get(1).matches("Continue \\w+")
                && spoken.get(2).matches("Continue \\w+ to the destination"));
    }

    /** Up to 10 m beside the route counts as on it; farther away a new route from there is followed from its first step. */
    @Test
    public void offRouteReroutesFromThereAndStartsAgainAtFirstStep() {
        grantLocation();
        moveTo(PHONE);
        openFollowUp("Van 2");
        List<LatLng> stops = dismissNoteAndWaitForRoute();
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        moveTo(before(stops, 1, 60));
        moveTo(before(stops, 1, 10));
        Polyline route = map.getPolylines().get(0);

        // 8 m to the side is inside the 10 m corridor, so step 2 and its instruction spoken at 60
        // m remain.
        moveTo(beside(before(stops, 2, 60), stops.get(2), 8));
        assertEquals(4, map.getMarkers().size());
        assertTrue(voice.getLastSpokenText().startsWith("Continue"));

        // 12 m to the side is outside the corridor, so a new route is asked for from this fix.
        LatLng away = beside(before(stops, 2, 40), stops.get(2), 12);
        moveTo(away);
        AppHost.waitUntil(() -> map.getPolylines().get(0) != route);
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getMarkers().size());
        // The new route starts at the off-route fix.
        List<LatLng> again = stops();
        assertEquals(away.latitude, again.get(0).latitude, 1e-5);
        assertEquals(away.longitude, again.get(0).longitude, 1e-5);
        moveTo(before(again, 1, 60));
        // The new first step is the third line spoken: Head, after the Head and Continue of the
        // first route.
        assertEquals(3, voice.getSpokenTextList().size());
        assertTrue(voice.getLastSpokenText().startsWith("Head"));
    }

    @Test
    public void withoutPositionOffersGpsSettingsAndRoutesOnReturn() {
        grantLocation();
        // No fix has been given, so once the note is dismissed the GPS prompt follows.
        openFollowUp("Van 2");
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitUntil(() -> shownDialog() != null);
        assertEquals(Arrays.asList("GPS is off", "Please enable GPS", "No", "Yes"), AppHost.texts(shownDialog().getWindow().getDecorView()));
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // Yes opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(map.getPolylines().isEmpty());

        // the settings screen covers the app; the position comes; the app is back in front
        AppHost.toBackground(main);
        moveTo(PHONE);
        AppHost.toFront(main);
        List<LatLng> stops = waitForRoute();
        assertEquals(PHONE.latitude, stops.get(0).latitude, 1e-5);
    }

    /** Location denied at the app's start: the follow-up screen asks again, and its own handler routes once granted. */
    @Test
    public void locationPermissionGrantedAtFollowUpsPromptRoutes() {
        // Location is not granted here; answerPermissionRequest(false) denies the request made
        // during login, and the denial dialog's negative button is pressed before the note is
        // dismissed.
        moveTo(PHONE);
        openFollowUp("Van 2");
        Dialog note = shownDialog();
        answerPermissionRequest(false);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(note, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(answerPermissionRequest(true)));
        assertEquals(PHONE.latitude, waitForRoute().get(0).latitude, 1e-5);
    }

    @Test
    public void ignitionPushesForTheVehicleStartAndStopItsRefresh() {
        grantLocation();
        moveTo(PHONE);
        openFollowUp("Van 2");
        dismissNoteAndWaitForRoute();
        Polyline first = map.getPolylines().get(0);
        int interval;
        synchronized (backend.data()) {
            interval = backend.data().refreshInterval;
        }

        push("1002", "1");
        AppHost.waitUntil(() -> shownDialog() != null);
        assertTrue(AppHost.texts(shownDialog().getWindow().getDecorView()).contains("Ignition turned on"));
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval));
        AppHost.waitUntil(() -> map.getPolylines().get(0) != first);
        // After the redrawn route, a further refresh is still scheduled.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // a second ignition-on while refreshing keeps one refresh pending; another vehicle's push is not for this screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        push("1002", "1");
        AppHost.waitUntil(() -> shownDialog() != null);
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // Equal earliest and latest task times show the second ignition-on left one pending
        // refresh time rather than adding another.
        assertEquals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime(), shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime());
        push("1001", "0");
        // A push for vehicle 1001 shows no dialog on this screen.
        assertNull(shownDialog());

        push("1002", "0");
        AppHost.waitUntil(() -> shownDialog() != null);
        assertTrue(AppHost.texts(shownDialog().getWindow().getDecorView()).contains("Ignition turned off"));
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // Ignition off leaves nothing scheduled, so the refresh has stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Answers the oldest open permission request the way the system's permission screen does; returns what it asked. */
    private String[] answerPermissionRequest(boolean grant) {
        // The oldest activity started for a result is the permission request; the extra keys are
        // the platform's names for the request's permissions and results.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Also granted in the shadow application, so later permission checks agree with the
            // result.
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Idling runs the handler that receives the result.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Logs in, taps the dashboard's follow-up tile and the vehicle; returns when the intro note shows over the map. */
    private void openFollowUp(String vehicle) {
        FollowUpFragment followUp = showFollowUp(vehicle);
        ((SupportMapFragment) followUp.getChildFragmentManager().findFragmentById(R.id.mapContainer)).getMapAsync(m -> map = m);
        // Returns only once the map callback has run and the intro dialog shows.
        AppHost.waitUntil(() -> map != null && shownDialog() != null);
    }

    /** Logs in, taps the dashboard's follow-up tile and the vehicle; returns as soon as the follow-up screen shows. */
    private FollowUpFragment showFollowUp(String vehicle) {
        main = AppHost.loginToDashboard("demo", "demo123", false);
        GridView tiles = (GridView) AppHost.waitForScreen(main, MainDashBoardFragment.class).getView().findViewById(R.id.dashboardGV);
        // The tiles ignore clicks until their listener is set.
        AppHost.waitUntil(() -> tiles.getOnItemClickListener() != null);
        tiles.performItemClick(null, 4, 4);
        ListView rows = (ListView) AppHost.waitForScreen(main, VehicleListFragment.class).getView().findViewById(R.id.vehicleListView);
        // The backend offers three vehicles.
        AppHost.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Matches on TrackerName and clicks every row that matches.
            if (((UserVehiclesModel.Vehicle) rows.getAdapter().getItem(i)).TrackerName.equals(vehicle)) {
                rows.performItemClick(null, i, i);
            }
        }
        // Waits until FollowUpFragment is shown and resumed.
        AppHost.stepUntil(() -> AppHost.screen(main) instanceof FollowUpFragment && AppHost.screen(main).isResumed());
        return (FollowUpFragment) AppHost.screen(main);
    }

    private List<LatLng> dismissNoteAndWaitForRoute() {
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        return waitForRoute();
    }

    private List<LatLng> waitForRoute() {
        AppHost.waitUntil(() -> map.getPolylines().size() == 1);
        return stops();
    }

    /** The drawn route's start and its steps' ends. */
    private List<LatLng> stops() {
        List<LatLng> stops = new ArrayList<>();
        for (LatLng point : map.getPolylines().get(0).getPoints()) {
            // A point equal to the one before it is dropped, so repeated points where steps meet
            // are kept only once.
            if (stops.isEmpty() || !stops.get(stops.size() - 1).equals(point)) {
                stops.add(point);
            }
        }
        return stops;
    }

    /** On the route, metres before the end of step n. */
    private static LatLng before(List<LatLng> stops, int n, double metres) {
        // Offsets from step n's end back toward stop n-1; before(stops, 1, 95) lies 95 m from
        // stops[1] in the direction of stops[0].
        return SphericalUtil.computeOffset(stops.get(n), metres, SphericalUtil.computeHeading(stops.get(n), stops.get(n - 1)));
    }

    /** Metres to the side of a route point, square to the route heading to 'toward'. */
    private static LatLng beside(LatLng point, LatLng toward, double metres) {
        // Adding 90 degrees puts the point to the right of the heading toward 'toward'.
        return SphericalUtil.computeOffset(point, metres, SphericalUtil.computeHeading(point, toward) + 90);
    }

    private void moveTo(LatLng point) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(point.latitude);
        fix.setLongitude(point.longitude);
        fixTime += 10000;
        fix.setTime(fixTime);
        // Elapsed time is taken from the same millisecond value, times 1000000 for nanoseconds.
        fix.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf(locationManager).simulateLocation(fix);
        // Idling delivers the fix to the screen's listener before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<backend.BackendData.FollowUp> followUps() {
        synchronized (backend.data()) {
            // Copied under the backend's lock so callers can read the list without holding it.
            return new ArrayList<>(backend.data().followUps);
        }
    }

    private void push(String vehicleId, String ignition) {
        Map<String, String> data = new HashMap<>();
        data.put("notificationFor", "followUP");
        data.put("vehicleID", vehicleId);
        data.put("ign", ignition);
        // Each push runs through a newly created service instance with the follow-up data keys.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing support AlertDialog counts; anything else gives null, so wait conditions
        // can test for a dialog.
        return dialog instanceof AlertDialog && dialog.isShowing() ? dialog : null;
    }

    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idling runs what the click set off before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
