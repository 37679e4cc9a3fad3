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
import android.support.v4.app.Fragment;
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
import com.google.android.gms.maps.model.Marker;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.appBase.VehicleListFragment;
import com.valvivel.appFragments.coreTracking.CoreTrackingParentFragment;
import com.valvivel.appFragments.coreTracking.tracking.CoreTrackingFragment;
import com.valvivel.appFragments.followUp.FollowUpFragment;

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

    private TrackingBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void vehicleListShowsSearchesRefreshesAndOpensCoreTracking() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        ListView list = vehicleList(main, 0);
        assertEquals(Arrays.asList("Truck 1", "Van 2", "Car 3"), names(list));
        List<String> truck = AppHost.texts(list.getChildAt(0));
        assertTrue(truck.get(1), truck.get(1).matches("Date: \\d{4}-\\d{2}-\\d{2}"));
        assertTrue(truck.get(2), truck.get(2).matches("Time: \\d{2}:\\d{2}:\\d{2}"));
        // Truck 1 has its engine on, Van 2 off.
        assertEquals(R.drawable.car_state_bg_green, stateImage(list, 0));
        assertEquals(R.drawable.car_state_bg_red, stateImage(list, 1));

        // The search is a case-insensitive prefix of the name.
        EditText search = (EditText) main.findViewById(R.id.edtVehicleSrch);
        search.setText("vAN");
        AppHost.waitUntil(() -> names(list).equals(Arrays.asList("Van 2")));
        search.setText("an");
        AppHost.waitUntil(() -> names(list).isEmpty());
        search.setText("");
        AppHost.waitUntil(() -> names(list).size() == 3);

        // The refresh button and the refresh interval fetch the list again.
        rename("1002", "Van Two");
        main.findViewById(R.id.actonBarTopRightImgV).performClick();
        AppHost.waitUntil(() -> names(list).contains("Van Two"));
        rename("1002", "Van Three");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backend.data().refreshInterval));
        AppHost.waitUntil(() -> names(list).contains("Van Three"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        CoreTrackingParentFragment parent = AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
        AppHost.waitUntil(() -> AppHost.texts(parent.getView()).contains("Vehicle: Truck 1"));
    }

    @Test
    public void followUpTileRowOpensFollowUp() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        ListView list = vehicleList(main, 4);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHost.waitForScreen(main, FollowUpFragment.class);
    }

    @Test
    public void coreTrackingShowsFourFixedTabs() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingParentFragment parent = openTracking(main, vehicleList(main, 0), 0);
        SmartTabLayout tabs = parent.getView().findViewById(R.id.viewPagerTab);
        String[] titles = {"Tracking", "History", "Alerts", "Reports"};
        int[] icons = {R.drawable.tracking_icon, R.drawable.history_tab_icon, R.drawable.alerts_tab_icon, R.drawable.report_tab_icon};
        for (int i = 0; i < 4; i++) {
            View tab = tabs.getTabAt(i);
            assertEquals(titles[i], ((TextView) tab.findViewById(R.id.custom_tab_text)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) tab.findViewById(R.id.custom_tab_icon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.GONE, main.findViewById(R.id.bottomWebViewTv).getVisibility());

        // A swipe leaves the page; a tap on a tab changes it.
        ViewPager pager = parent.getView().findViewById(R.id.coreTrackVPager);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 100, 0));
        AppHost.waitUntil(() -> true);
        assertEquals(0, pager.getCurrentItem());
        tabs.getTabAt(3).performClick();
        AppHost.waitUntil(() -> pager.getCurrentItem() == 3);
        assertEquals("Reports", ((TextView) main.findViewById(R.id.actionBarTitle)).getText().toString());
    }

    @Test
    public void liveTrackingShowsCarPollsTrackTogglesMapAndKeepsScreenOn() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingParentFragment parent = openTracking(main, vehicleList(main, 0), 0);
        CoreTrackingFragment tracking = tab(parent, CoreTrackingFragment.class);
        GoogleMap map = map(tracking);
        AppHost.waitUntil(() -> map.getMarkers().size() == 1);
        LatLng start = new LatLng(25.0805, 55.1403);
        Marker car = map.getMarkers().get(0);
        assertEquals(start, car.getPosition());
        assertEquals(R.drawable.marker_green, car.getIcon().getResourceId());
        assertEquals("Marina fuel Dubai Marina", text(tracking.getView(), R.id.mapAddressTv));
        AppHost.waitUntil(() -> tracking.getView().findViewById(R.id.map_marker_trackerName) != null);
        assertEquals("Vehicle: Truck 1", text(tracking.getView(), R.id.map_marker_trackerName));
        assertEquals("Speed: 42 km/h", text(tracking.getView(), R.id.map_marker_speed));
        assertEquals("Tracking", ((TextView) main.findViewById(R.id.actionBarTitle)).getText().toString());
        assertTrue(keepsScreenOn(main));

        // The vehicle moves on; the next poll adds its new fix to the track.
        synchronized (backend.data()) {
            vehicle("1001").track.add("0 23:59:00 25.1000 55.1700 90 1");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backend.data().refreshInterval));
        AppHost.waitUntil(() -> map.getPolylines().size() == 1);
        LatLng moved = new LatLng(25.1, 55.17);
        assertEquals(Arrays.asList(start, moved), map.getPolylines().get(0).getPoints());
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals(moved, markers.get(0).getPosition());
        // The arrow head sits on the newest point.
        assertEquals(moved, markers.get(1).getPosition());
        assertNotNull(markers.get(1).getIcon().getBitmap());

        // The map type toggles and is kept in the settings; the address stays readable.
        tracking.getView().findViewById(R.id.mapViewBtn).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, AlthurayaTrackingApplication.mPref.getMapType());
        assertEquals(0xFFFFFFFF, ((TextView) tracking.getView().findViewById(R.id.mapAddressTv)).getCurrentTextColor());
        tracking.getView().findViewById(R.id.mapViewBtn).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, AlthurayaTrackingApplication.mPref.getMapType());

        SmartTabLayout tabs = parent.getView().findViewById(R.id.viewPagerTab);
        tabs.getTabAt(1).performClick();
        AppHost.waitUntil(() -> !keepsScreenOn(main));
        tabs.getTabAt(0).performClick();
        AppHost.waitUntil(() -> keepsScreenOn(main));
    }

    @Test
    public void myLocationShowsPhoneAndLineOrOffersGpsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingFragment tracking = tab(openTracking(main, vehicleList(main, 0), 0), CoreTrackingFragment.class);
        GoogleMap map = map(tracking);
        AppHost.waitUntil(() -> map.getMarkers().size() == 1);

        // No position yet: the GPS-off dialog offers the location settings.
        tracking.getView().findViewById(R.id.mobileLocBtn).performClick();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog gpsOff = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("GPS is off", ((TextView) gpsOff.findViewById(R.id.alertTitle)).getText().toString());
        gpsOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            return started != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction());
        });

        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(25.2);
        phone.setLongitude(55.3);
        phone.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        AppHost.waitUntil(() -> true);
        tracking.getView().findViewById(R.id.mobileLocBtn).performClick();
        LatLng car = new LatLng(25.0805, 55.1403), me = new LatLng(25.2, 55.3);
        assertEquals(2, map.getMarkers().size());
        assertEquals(car, map.getMarkers().get(0).getPosition());
        assertEquals(me, map.getMarkers().get(1).getPosition());
        assertEquals(R.drawable.marker_blue, map.getMarkers().get(1).getIcon().getResourceId());
        assertEquals(Arrays.asList(car, me), map.getPolylines().get(0).getPoints());

        // The track button brings back the track with the car alone.
        tracking.getView().findViewById(R.id.carLocBtn).performClick();
        assertEquals(1, map.getMarkers().size());
        assertEquals(Arrays.asList(car), map.getPolylines().get(0).getPoints());
    }

    @Test
    public void stoppedOfflineVehicleShowsRedMarkerAndStatus() {
        synchronized (backend.data()) {
            vehicle("1002").online = false;
        }
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingFragment tracking = tab(openTracking(main, vehicleList(main, 0), 1), CoreTrackingFragment.class);
        GoogleMap map = map(tracking);
        AppHost.waitUntil(() -> tracking.getView().findViewById(R.id.map_marker_status) != null);
        assertEquals(R.drawable.marker_red, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(0xFFFF0000, textColor(tracking.getView(), R.id.map_marker_status));
    }

    @Test
    public void engineCommandSendsTheOppositeOfTheDisabledState() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingFragment tracking = tab(openTracking(main, vehicleList(main, 0), 0), CoreTrackingFragment.class);
        AppHost.waitUntil(() -> map(tracking).getMarkers().size() == 1);
        assertEquals(0xFF008000, textColor(tracking.getView(), R.id.map_marker_status));

        Dialog dialog = openCommand(main);
        assertEquals("Send command", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        RadioButton off = dialog.findViewById(R.id.alertEngineOffBtn), on = dialog.findViewById(R.id.alertEngineOnBtn);
        assertTrue(off.isEnabled() && on.isEnabled());
        assertTrue(off.isChecked());
        dialog.findViewById(R.id.alertSubmitBtn).performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("YES", vehicle("1001").disabled);
        assertEquals("Command sent successfully", ShadowToast.getTextOfLatestToast());

        // Once a poll reports the vehicle disabled, restoring is offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backend.data().refreshInterval));
        AppHost.waitUntil(() -> text(tracking.getView(), R.id.map_marker_disable).equals("Disabled: YES"));
        dialog = openCommand(main);
        assertTrue(((RadioButton) dialog.findViewById(R.id.alertEngineOnBtn)).isChecked());
        dialog.findViewById(R.id.alertSubmitBtn).performClick();
        AppHost.waitUntil(() -> "NO".equals(vehicle("1001").disabled));
    }

    @Test
    public void userWithoutDisableRightMayOnlyRestart() {
        MainActivity main = AppHost.loginToDashboard("viewer", "view+2024", false);
        CoreTrackingFragment tracking = tab(openTracking(main, vehicleList(main, 0), 0), CoreTrackingFragment.class);
        AppHost.waitUntil(() -> map(tracking).getMarkers().size() == 1);
        Dialog dialog = openCommand(main);
        assertFalse(dialog.findViewById(R.id.alertEngineOffBtn).isEnabled());
        assertFalse(dialog.findViewById(R.id.alertEngineOnBtn).isEnabled());
        assertTrue(((RadioButton) dialog.findViewById(R.id.alertRestartBtn)).isChecked());
        ShadowToast.reset();
        dialog.findViewById(R.id.alertSubmitBtn).performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("YES", vehicle("1003").disabled);
    }

    /* Helpers */

    private static ListView vehicleList(MainActivity main, int tile) {
        GridView grid = AppHost.waitForScreen(main, MainDashBoardFragment.class).getView().findViewById(R.id.dashboardGV);
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > tile);
        grid.performItemClick(null, tile, tile);
        ListView list = AppHost.waitForScreen(main, VehicleListFragment.class).getView().findViewById(R.id.vehicleListView);
        AppHost.waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private static CoreTrackingParentFragment openTracking(MainActivity main, ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        CoreTrackingParentFragment parent = AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
        ViewPager pager = parent.getView().findViewById(R.id.coreTrackVPager);
        AppHost.waitUntil(() -> pager.getAdapter() != null);
        return parent;
    }

    private static <T extends Fragment> T tab(CoreTrackingParentFragment parent, Class<T> type) {
        AppHost.waitUntil(() -> parent.getChildFragmentManager().getFragments() != null);
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static GoogleMap map(Fragment screen) {
        AppHost.waitUntil(() -> screen.getChildFragmentManager().findFragmentById(R.id.mapContainer) != null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapContainer)).getMapAsync(m -> map[0] = m);
        AppHost.waitUntil(() -> map[0] != null);
        return map[0];
    }

    private static Dialog openCommand(MainActivity main) {
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.actonBarTopRightImgV).performClick();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.carNameTv)).getText().toString());
        }
        return out;
    }

    private static int stateImage(ListView list, int row) {
        ImageView image = list.getChildAt(row).findViewById(R.id.imgCarStatus);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The colour of the value part of an info-window line. */
    private static int textColor(View root, int id) {
        Spanned text = (Spanned) ((TextView) root.findViewById(id)).getText();
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private static boolean keepsScreenOn(MainActivity main) {
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private BackendData.Vehicle vehicle(String id) {
        synchronized (backend.data()) {
            for (BackendData.Vehicle v : backend.data().vehicles) {
                if (v.id.equals(id)) {
                    return v;
                }
            }
        }
        throw new AssertionError("no vehicle " + id);
    }

    private void rename(String id, String name) {
        synchronized (backend.data()) {
            vehicle(id).name = name;
        }
    }
}
