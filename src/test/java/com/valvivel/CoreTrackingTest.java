/*
 * Drives the vehicle list, the core tracking tabs, live tracking, the phone's location and the
 * engine command against the backend replacement, which setUp starts fresh for each test and
 * tearDown stops. Each test logs in through AppHost, taps a dashboard tile and works on the
 * screens that follow. It changes the backend's vehicles under a lock on backend.data(), then
 * moves the main looper's clock on by the backend's refresh interval so that the app's timed poll
 * fires. The app answers on other threads, so AppHost.waitUntil polls for the outcome. The helpers
 * fill main and map, so a test must call vehicleList, track or open before it reads either field
 * or uses keepsScreenOn, openCommand or rows.
 */
package com.valvivel;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.appBase.VehicleListFragment;
import com.valvivel.appFragments.coreTracking.CoreTrackingParentFragment;
import com.valvivel.appFragments.coreTracking.tracking.CoreTrackingFragment;
import com.valvivel.appFragments.followUp.FollowUpFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendData;
import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8: the vehicle list, the core tracking tabs, live tracking and the engine command, driven
 * from the dashboard's tiles against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTrackingTest {

    /**
     * A new backend for each test; setUp gives it a free port, so tests do not share vehicle data.
     */
    private TrackingBackend backend;
    /**
     * Set by vehicleList and null until then; rows, openCommand and keepsScreenOn all read it.
     */
    private MainActivity main;
    /**
     * The map of the Tracking tab last opened: open sets it back to null, then fills it from the
     * getMapAsync callback.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // This has to run before any launch, because it writes the base URL and directions URL
        // settings that the app reads.
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failed test too, so the backend's port is always released.
        backend.stop();
    }

    @Test
    public void vehicleListShowsSearchesRefreshesAndOpensCoreTracking() {
        ListView list = vehicleList("demo", "demo123", 0);
        // names reads only the row views that are drawn, so the three rows must fit on screen; the
        // order is the list's own order.
        assertEquals(Arrays.asList("Truck 1", "Van 2", "Car 3"), names(list));
        List<String> truck = AppHost.texts(list.getChildAt(0));
        // The row's texts come in layout order: index 0 is the name, 1 the date and 2 the time;
        // the failure message prints the whole row.
        assertTrue(truck.toString(), truck.get(1).matches("Date: \\d{4}-\\d{2}-\\d{2}") && truck.get(2).matches("Time: \\d{2}:\\d{2}:\\d{2}"));
        // Truck 1 has its engine on, Van 2 off.
        assertEquals(R.drawable.car_state_bg_green, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imgCarStatus)).getDrawable()).getCreatedFromResId());
        // Row 1 is Van 2, whose engine is off.
        assertEquals(R.drawable.car_state_bg_red, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.imgCarStatus)).getDrawable()).getCreatedFromResId());

        // The search is a case-insensitive prefix of the name.
        EditText search = (EditText) main.findViewById(R.id.edtVehicleSrch);
        // "vAN" matches "Van 2" as a prefix when case is ignored; "an" is inside "Van" but is not
        // a prefix, so nothing matches; "" shows all three again.
        search.setText("vAN");
        AppHost.waitUntil(() -> names(list).equals(Arrays.asList("Van 2")));
        search.setText("an");
        AppHost.waitUntil(() -> names(list).isEmpty());
        search.setText("");
        AppHost.waitUntil(() -> names(list).size() == 3);

        // The refresh button and the refresh interval fetch the list again.
        synchronized (backend.data()) {
            // vehicle() takes the same lock, and Java locks are reentrant, so the nested call does
            // not block.
            vehicle("1002").name = "Van Two";
        }
        // On the vehicle list this top-right action bar image refreshes; on core tracking it opens
        // the command dialog, as openCommand shows.
        main.findViewById(R.id.actonBarTopRightImgV).performClick();
        AppHost.waitUntil(() -> names(list).contains("Van Two"));
        synchronized (backend.data()) {
            vehicle("1002").name = "Van Three";
        }
        // idleFor only moves the looper clock on so the refresh timer fires; the answer comes from
        // another thread, so the wait follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backend.data().refreshInterval));
        AppHost.waitUntil(() -> names(list).contains("Van Three"));

        // Row 0 is Truck 1, whose name then shows on the core tracking screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        CoreTrackingParentFragment parent = AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
        AppHost.waitUntil(() -> AppHost.texts(parent.getView()).contains("Vehicle: Truck 1"));
    }

    @Test
    public void vehicleListPollsOnlyWhileShownAndNotSearching() {
        ListView list = vehicleList("demo", "demo123", 0);
        // refreshInterval is in seconds.
        Duration interval = Duration.ofSeconds(backend.data().refreshInterval);

        // A refresh answered while the app is in the background sets no timer there ...
        synchronized (backend.data()) {
            vehicle("1002").name = "Van Two";
        }
        // The tap is made before toBackground, so the refresh answer reaches a paused and stopped
        // activity; listed reads the adapter because the rows are not drawn then.
        main.findViewById(R.id.actonBarTopRightImgV).performClick();
        AppHost.toBackground(main);
        AppHost.waitUntil(() -> listed(list).contains("Van Two"));
        synchronized (backend.data()) {
            vehicle("1002").name = "Van Three";
        }
        // One full interval passes in the background; then one real second is allowed for any poll
        // to answer. Row 1 still reads Van Two, so no timer was set there.
        shadowOf(Looper.getMainLooper()).idleFor(interval);
        long settled = System.currentTimeMillis() + 1000;
        AppHost.waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals("Van Two", listed(list).get(1));

        // ... and the list polls again once the app is back.
        AppHost.toFront(main);
        // Once the activity is back in front, one interval is enough for the poll that shows Van
        // Three.
        shadowOf(Looper.getMainLooper()).idleFor(interval);
        AppHost.waitUntil(() -> listed(list).contains("Van Three"));

        // A timed answer that arrives after a search was typed keeps to the search.
        shadowOf(Looper.getMainLooper()).idleFor(interval);
        ((EditText) main.findViewById(R.id.edtVehicleSrch)).setText("car");
        // The adapter before the search is kept: a new adapter object marks that the search or the
        // late timed answer has been applied, and only Car 3 may remain.
        Object typed = list.getAdapter();
        AppHost.waitUntil(() -> list.getAdapter() != typed);
        assertEquals(Arrays.asList("Car 3"), listed(list));
    }

    @Test
    public void followUpTileRowOpensFollowUp() {
        // Tile 4 lists the same vehicles, but a row tap there opens follow-up instead of core
        // tracking.
        ListView list = vehicleList("demo", "demo123", 4);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHost.waitForScreen(main, FollowUpFragment.class);
    }

    @Test
    public void coreTrackingShowsFourFixedTabs() {
        // The tab strip and the pager belong to the parent fragment of the Tracking tab.
        View parent = track("demo", "demo123", 0).getParentFragment().getView();
        SmartTabLayout tabs = parent.findViewById(R.id.viewPagerTab);
        String[] titles = {"Tracking", "History", "Alerts", "Reports"};
        // Titles and icons are matched by index, from tab 0 to tab 3.
        int[] icons = {R.drawable.tracking_icon, R.drawable.history_tab_icon, R.drawable.alerts_tab_icon, R.drawable.report_tab_icon};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(tabs.getTabAt(i), R.id.custom_tab_text));
            assertEquals(icons[i], shadowOf(((ImageView) tabs.getTabAt(i).findViewById(R.id.custom_tab_icon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.GONE, main.findViewById(R.id.bottomWebViewTv).getVisibility());

        // A swipe leaves the page; a tap on a tab changes it.
        ViewPager pager = parent.findViewById(R.id.coreTrackVPager);
        // A drag from x 300 to x 20 in 60 ms, which a normal pager takes as a swipe to the next
        // page; the pager must stay on page 0.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 100, 0));
        // A condition that is already true makes waitUntil idle the main looper once, so posted
        // tasks run before the check.
        AppHost.waitUntil(() -> true);
        assertEquals(0, pager.getCurrentItem());
        tabs.getTabAt(3).performClick();
        AppHost.waitUntil(() -> pager.getCurrentItem() == 3);
        // The action bar title follows the page that was selected, here Reports.
        assertEquals("Reports", text(main.getWindow().getDecorView(), R.id.actionBarTitle));
    }

    @Test
    public void liveTrackingShowsCarPollsTrackTogglesMapAndKeepsScreenOn() {
        View screen = track("demo", "demo123", 0).getView();
        // The backend's latest fix for Truck 1.
        LatLng start = new LatLng(25.0805, 55.1403);
        assertEquals(start, map.getMarkers().get(0).getPosition());
        assertEquals(R.drawable.marker_green, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals("Marina fuel Dubai Marina", text(screen, R.id.mapAddressTv));
        // The info window views appear after the marker, so they are waited for on their own.
        AppHost.waitUntil(() -> screen.findViewById(R.id.map_marker_trackerName) != null);
        assertEquals("Vehicle: Truck 1", text(screen, R.id.map_marker_trackerName));
        assertEquals("Speed: 42 km/h", text(screen, R.id.map_marker_speed));
        assertEquals("Tracking", text(main.getWindow().getDecorView(), R.id.actionBarTitle));
        // Keep-screen-on is a window flag; keepsScreenOn tests that bit.
        assertTrue(keepsScreenOn());

        // Left while a poll is on its way, then back on core tracking (the first visit, answered
        // late, polls no more), the vehicle moves on: each poll adds its fix to the track, with
        // the arrow head on the newest.
        synchronized (backend.data()) {
            // The poll fires inside the lock. A backend that reads its data under this lock can
            // only answer after the vehicle list is shown again, so that answer reaches a core
            // tracking screen that has already been left.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backend.data().refreshInterval));
            main.onBackPressed();
            AppHost.waitForScreen(main, VehicleListFragment.class);
        }
        // open resets map and waits for the new screen's single marker, so the map checks below
        // apply to this second visit.
        View again = open(rows(), 0).getView();
        synchronized (backend.data()) {
            // The new fix is at 25.1000, 55.1700, which is the moved position below.
            vehicle("1001").track.add("0 23:59:00 25.1000 55.1700 90 1");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backend.data().refreshInterval));
        // The first poll of this visit draws one polyline, from start to moved.
        AppHost.waitUntil(() -> map.getPolylines().size() == 1);
        LatLng moved = new LatLng(25.1, 55.17);
        assertEquals(Arrays.asList(start, moved), map.getPolylines().get(0).getPoints());
        // Both markers sit on the newest fix: the car's marker comes first and the arrow head
        // second, with a bitmap icon instead of a resource.
        assertEquals(2, map.getMarkers().size());
        assertEquals(moved, map.getMarkers().get(0).getPosition());
        assertEquals(moved, map.getMarkers().get(1).getPosition());
        assertNotNull(map.getMarkers().get(1).getIcon().getBitmap());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backend.data().refreshInterval));
        // Waiting for at least 3 points and then asserting exactly 3 catches a poll that adds more
        // than one point.
        AppHost.waitUntil(() -> map.getPolylines().get(0).getPoints().size() >= 3);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());

        // The map type toggles and is kept in the settings; the address stays readable.
        again.findViewById(R.id.mapViewBtn).performClick();
        // The map type is read from the fake map and from the settings, so both the view and the
        // stored choice are checked.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, AlthurayaTrackingApplication.mPref.getMapType());
        // The address text turns opaque white on the satellite map.
        assertEquals(0xFFFFFFFF, ((TextView) again.findViewById(R.id.mapAddressTv)).getCurrentTextColor());
        again.findViewById(R.id.mapViewBtn).performClick();
        // A second tap switches back to the normal map type and stores it.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, AlthurayaTrackingApplication.mPref.getMapType());

        SmartTabLayout tabs = (SmartTabLayout) main.findViewById(R.id.viewPagerTab);
        tabs.getTabAt(1).performClick();
        // Leaving the Tracking tab clears the keep-screen-on flag, and coming back sets it again.
        AppHost.waitUntil(() -> !keepsScreenOn());
        tabs.getTabAt(0).performClick();
        AppHost.waitUntil(this::keepsScreenOn);
    }

    @Test
    public void myLocationShowsPhoneAndLineOrOffersGpsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the my-location button would not reach the location code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View screen = track("demo", "demo123", 0).getView();

        // No position yet: the GPS-off dialog offers the location settings.
        screen.findViewById(R.id.mobileLocBtn).performClick();
        // No fix has been simulated yet, so the button shows the GPS-off dialog.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog gpsOff = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("GPS is off", text(gpsOff.getWindow().getDecorView(), R.id.alertTitle));
        gpsOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> {
            // getNextStartedActivity removes the intent it returns, so the loop checks each
            // started activity once until the settings screen appears.
            Intent started = shadowOf(main).getNextStartedActivity();
            return started != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction());
        });

        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(25.2);
        phone.setLongitude(55.3);
        phone.setTime(System.currentTimeMillis());
        // The simulated GPS fix at 25.2, 55.3 is the phone's position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        // Idles the looper once, so the location listener gets the fix before the button is
        // tapped.
        AppHost.waitUntil(() -> true);
        screen.findViewById(R.id.mobileLocBtn).performClick();
        LatLng car = new LatLng(25.0805, 55.1403), me = new LatLng(25.2, 55.3);
        assertEquals(2, map.getMarkers().size());
        assertEquals(car, map.getMarkers().get(0).getPosition());
        assertEquals(me, map.getMarkers().get(1).getPosition());
        assertEquals(R.drawable.marker_blue, map.getMarkers().get(1).getIcon().getResourceId());
        // The line joins the car at index 0 to the phone at index 1, and the phone's marker uses
        // the blue icon.
        assertEquals(Arrays.asList(car, me), map.getPolylines().get(0).getPoints());

        // The track button brings back the track with the car alone.
        screen.findViewById(R.id.carLocBtn).performClick();
        // The car button drops the phone's marker and the line to it.
        assertEquals(1, map.getMarkers().size());
        assertEquals(Arrays.asList(car), map.getPolylines().get(0).getPoints());
    }

    /** The phone's location updates stop while the screen is paused and start again when it resumes. */
    @Test
    public void myLocationUpdatesStartAgainOnResume() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        track("demo", "demo123", 0);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AppHost.waitUntil(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // This is checked with no wait, so the listener must be removed while onPause runs.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Resume registers the listener again, which may happen after a posted task, so this is
        // waited for.
        AppHost.waitUntil(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stoppedOfflineVehicleShowsRedMarkerAndStatus() {
        synchronized (backend.data()) {
            // Vehicle 1002 is row 1 of the list.
            vehicle("1002").online = false;
        }
        View screen = track("demo", "demo123", 1).getView();
        AppHost.waitUntil(() -> screen.findViewById(R.id.map_marker_status) != null);
        assertEquals(R.drawable.marker_red, map.getMarkers().get(0).getIcon().getResourceId());
        // 0xFFFF0000 is opaque red, taken from the first colour span of the status text.
        assertEquals(0xFFFF0000, statusColor(screen));
    }

    @Test
    public void engineCommandSendsTheOppositeOfTheDisabledState() {
        View screen = track("demo", "demo123", 0).getView();
        AppHost.waitUntil(() -> screen.findViewById(R.id.map_marker_status) != null);
        // 0xFF008000 is opaque green, the status colour of a vehicle that is online.
        assertEquals(0xFF008000, statusColor(screen));

        Dialog dialog = openCommand();
        assertEquals("Send command", text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        RadioButton off = dialog.findViewById(R.id.alertEngineOffBtn), on = dialog.findViewById(R.id.alertEngineOnBtn);
        // The vehicle is not disabled, so the dialog preselects engine off.
        assertTrue(off.isEnabled() && on.isEnabled() && off.isChecked());
        dialog.findViewById(R.id.alertSubmitBtn).performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The backend records the command in the vehicle's disabled field.
        assertEquals("YES", vehicle("1001").disabled);
        assertEquals("Command sent successfully", ShadowToast.getTextOfLatestToast());

        // Once a poll reports the vehicle disabled, restoring is offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backend.data().refreshInterval));
        // The command shows only after the next poll reports the disabled state.
        AppHost.waitUntil(() -> text(screen, R.id.map_marker_disable).equals("Disabled: YES"));
        dialog = openCommand();
        // The vehicle is now disabled, so engine on is preselected.
        assertTrue(((RadioButton) dialog.findViewById(R.id.alertEngineOnBtn)).isChecked());
        dialog.findViewById(R.id.alertSubmitBtn).performClick();
        AppHost.waitUntil(() -> "NO".equals(vehicle("1001").disabled));
    }

    @Test
    public void userWithoutDisableRightMayOnlyRestart() {
        // The viewer's row 0 is vehicle 1003, as the assertion below shows.
        track("viewer", "view+2024", 0);
        Dialog dialog = openCommand();
        assertFalse(dialog.findViewById(R.id.alertEngineOffBtn).isEnabled());
        assertFalse(dialog.findViewById(R.id.alertEngineOnBtn).isEnabled());
        // Both engine buttons are disabled, so only restart is left checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.alertRestartBtn)).isChecked());
        // Clears any earlier toast, so the wait below sees only the toast from this submit.
        ShadowToast.reset();
        dialog.findViewById(R.id.alertSubmitBtn).performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The restart also reaches the backend as disabled "YES" for this vehicle.
        assertEquals("YES", vehicle("1003").disabled);
    }

    /* Helpers */

    /** Logs in, taps the dashboard tile and waits for the vehicle rows. */
    private ListView vehicleList(String user, String password, int tile) {
        // remember is false, so the login is not stored in the settings.
        main = AppHost.loginToDashboard(user, password, false);
        GridView grid = AppHost.waitForScreen(main, MainDashBoardFragment.class).getView().findViewById(R.id.dashboardGV);
        // Waits until the tile exists: the grid needs more than tile items, so tile 4 needs five.
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > tile);
        grid.performItemClick(null, tile, tile);
        return rows();
    }

    /** Opens core tracking for a row of the first tile's list; returns its Tracking tab once the car is on the map. */
    private CoreTrackingFragment track(String user, String password, int row) {
        return open(vehicleList(user, password, 0), row);
    }

    private ListView rows() {
        ListView list = AppHost.waitForScreen(main, VehicleListFragment.class).getView().findViewById(R.id.vehicleListView);
        // Rows are drawn only after the backend's list arrives.
        AppHost.waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private CoreTrackingFragment open(ListView list, int row) {
        // Cleared first, so the wait below only accepts the map of the screen that opens now.
        map = null;
        list.performItemClick(list.getChildAt(row), row, row);
        CoreTrackingParentFragment parent = AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
        // Child fragment 0 is the Tracking page; getFragments can be null before the pager adds
        // any.
        AppHost.waitUntil(() -> parent.getChildFragmentManager().getFragments() != null
                && parent.getChildFragmentManager().getFragments().get(0) instanceof CoreTrackingFragment);
        CoreTrackingFragment tracking = (CoreTrackingFragment) parent.getChildFragmentManager().getFragments().get(0);
        AppHost.waitUntil(() -> tracking.getChildFragmentManager().findFragmentById(R.id.mapContainer) != null);
        ((SupportMapFragment) tracking.getChildFragmentManager().findFragmentById(R.id.mapContainer)).getMapAsync(m -> map = m);
        // One marker means the car's position has arrived on the map.
        AppHost.waitUntil(() -> map != null && map.getMarkers().size() == 1);
        return tracking;
    }

    private Dialog openCommand() {
        // The dialog shown before the tap is kept, so an older dialog does not count as the new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.actonBarTopRightImgV).performClick();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only the row views that are drawn, not the adapter.
            out.add(text(list.getChildAt(i), R.id.carNameTv));
        }
        return out;
    }

    /** The names in the list's adapter (also while the screen is not drawn). */
    private static List<String> listed(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter items are UserVehiclesModel.Vehicle objects; TrackerName is the shown
            // name.
            out.add(((UserVehiclesModel.Vehicle) list.getAdapter().getItem(i)).TrackerName);
        }
        return out;
    }

    private static String text(View root, int id) {
        // Throws if id is not a TextView under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The colour of the status value in the car's info window. */
    private static int statusColor(View screen) {
        Spanned text = (Spanned) ((TextView) screen.findViewById(R.id.map_marker_status)).getText();
        // Index 0 is the first colour span in the text; if there is none, this throws
        // ArrayIndexOutOfBoundsException.
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private boolean keepsScreenOn() {
        // Only the FLAG_KEEP_SCREEN_ON bit of the window attributes is checked.
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** A vehicle of the backend's data (the backend reads these fields on each request). */
    private BackendData.Vehicle vehicle(String id) {
        // The lock matches the one the tests hold while they change fields; it is released when
        // the vehicle is returned.
        synchronized (backend.data()) {
            for (BackendData.Vehicle v : backend.data().vehicles) {
                if (v.id.equals(id)) {
                    return v;
                }
            }
        }
        // An unknown id fails the test at once.
        throw new AssertionError("no vehicle " + id);
    }
}
