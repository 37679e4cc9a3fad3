/*
 * Robolectric tests for three dashboard tiles, each run against a backend started per test: 1
 * (vehicle monitoring on map pages), 3 (points of interest, with a list and an add/edit map
 * screen) and 5 (geo-fence notifications). Most tests log in through openTile, reach a map with
 * SupportMapFragment.getMapAsync, and check markers, circles and the camera. Touches are sent to
 * the map view as MotionEvents. Shared state includes the backend data under its own lock, the
 * UserVehiclesModel singleton that supplies the expected vehicles, the map type and badge count
 * kept in AlthurayaTrackingApplication.mPref, and PoiEditDialogFragment's static map, which setUp
 * clears.
 */
package com.valvivel;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.geoFence.GeoFenceFragment;
import com.valvivel.appFragments.monitorVehicle.MonitorVehicleParentFragment;
import com.valvivel.appFragments.pointOfInterest.POIAddEditFragment;
import com.valvivel.appFragments.pointOfInterest.POIListFragment;
import com.valvivel.appFragments.pointOfInterest.PoiEditDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import backend.BackendData;
import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11: monitor vehicles (tile 1), points of interest (tile 3) and geo-fence notifications
 * (tile 5), from the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorPoiGeoFenceTest {

    /**
     * Created in setUp and stopped in tearDown. Tests lock on its data() before changing users or
     * vehicles.
     */
    private TrackingBackend backend;
    /**
     * Set by openTile or by a direct login. Every screen lookup goes through it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
        // the dialog keeps what was typed in a static map until its screen pauses
        PoiEditDialogFragment.mSelectedDataMap = null;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // ---- monitor vehicles ----

    @Test
    public void monitorShowsAllVehiclesInEngineColoursAndTogglesMapType() {
        // Page 4 of the pager is the one expected to show all three vehicles; pages 0 to 3 are the
        // filtered tabs.
        Fragment page = page(openTile(1, MonitorVehicleParentFragment.class), 4);
        GoogleMap map = map(page);
        AppHost.waitUntil(() -> map.getMarkers().size() == 3);
        assertEquals("Monitor vehicles", text(main.findViewById(R.id.toolbar), R.id.actionBarTitle));
        // Expected markers come from the vehicle list the app loaded: engine "On" means a green
        // marker, any other value a red one.
        for (UserVehiclesModel.Vehicle v : UserVehiclesModel.getInstance().response.vehicleList) {
            assertEquals(v.Engine.equals("On") ? R.drawable.marker_green : R.drawable.marker_red, markerAt(map, v).getIcon().getResourceId());
        }
        assertFitsAll(page, map);

        int before = map.getMapType();
        page.getView().findViewById(R.id.mapViewBtn).performClick();
        // The button flips between normal and satellite, and the new type is also written to the
        // stored preferences.
        assertEquals(before == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(map.getMapType(), AlthurayaTrackingApplication.mPref.getMapType());
    }

    @Test
    public void monitorTabsShowTheVehiclesTheirFilterKeeps() {
        MonitorVehicleParentFragment parent = openTile(1, MonitorVehicleParentFragment.class);
        page(parent, 4);
        SmartTabLayout tabs = (SmartTabLayout) parent.getView().findViewById(R.id.viewPagerTab);
        // Truck 1 moving (engine on), Van 2 stopped (engine off), Car 3 idle (engine on)
        List<List<String>> kept = Arrays.asList(Arrays.asList("Truck 1", "Car 3"), Arrays.asList("Car 3"),
                Arrays.asList("Truck 1"), Arrays.asList("Van 2"));
        // Each tab's map must hold exactly as many markers as names listed, and every listed
        // vehicle must have one.
        for (int i = 0; i < kept.size(); i++) {
            tabs.getTabAt(i).performClick();
            GoogleMap map = map(page(parent, i));
            List<String> names = kept.get(i);
            AppHost.waitUntil(() -> map.getMarkers().size() == names.size());
            for (String name : names) {
                // markerAt throws when no marker sits at the vehicle's coordinates, and that throw
                // is what fails the test here.
                markerAt(map, vehicle(name));
            }
        }
    }

    @Test
    public void prevAndNextStepThroughTheVehiclesAndBoundAllFitsThemAgain() {
        Fragment page = page(openTile(1, MonitorVehicleParentFragment.class), 4);
        GoogleMap map = map(page);
        AppHost.waitUntil(() -> map.getMarkers().size() == 3);
        List<UserVehiclesModel.Vehicle> list = UserVehiclesModel.getInstance().response.vehicleList;
        View mapView = mapFragment(page).getView();

        // next from the start shows the second vehicle; next past the last wraps to the first; prev wraps back
        int[] clicks = {R.id.nextBtn, R.id.nextBtn, R.id.nextBtn, R.id.prevBtn};
        int[] shown = {1, 2, 0, 2};
        // Each step zooms the camera to 16 on the chosen vehicle, and the map's info text names it
        // and gives its status.
        for (int i = 0; i < clicks.length; i++) {
            page.getView().findViewById(clicks[i]).performClick();
            UserVehiclesModel.Vehicle v = list.get(shown[i]);
            AppHost.waitUntil(() -> AppHost.texts(mapView).contains("Vehicle: " + v.TrackerName));
            assertEquals(16f, map.getCameraPosition().zoom, 0.01);
            assertEquals(Double.parseDouble(v.Latitute), map.getCameraPosition().target.latitude, 1e-6);
            assertTrue(AppHost.texts(mapView).contains("Status: " + v.status));
        }

        page.getView().findViewById(R.id.boundVehicleBtn).performClick();
        // Bounding all again removes every "Vehicle:" info line before the fit check.
        assertFalse(AppHost.texts(mapView).stream().anyMatch(t -> t.startsWith("Vehicle:")));
        assertFitsAll(page, map);
    }

    @Test
    public void refreshButtonAndRefreshIntervalReloadTheShownTab() {
        GoogleMap map = map(page(openTile(1, MonitorVehicleParentFragment.class), 4));
        AppHost.waitUntil(() -> map.getMarkers().size() == 3);
        synchronized (backend.data()) {
            // Dropping 1003 from the first user's vehicles makes the next load return two
            // vehicles.
            backend.data().users.get(0).vehicles.remove("1003");
        }
        // The toolbar's top-right image forces an immediate reload of the shown tab.
        main.findViewById(R.id.actonBarTopRightImgV).performClick();
        AppHost.waitUntil(() -> map.getMarkers().size() == 2);

        synchronized (backend.data()) {
            backend.data().users.get(0).vehicles.add("1003");
        }
        // The interval is read in seconds from the loaded response, so the timing below follows
        // the backend's value.
        int interval = UserVehiclesModel.getInstance().response.refreshInterval;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval - 1));
        AppHost.waitUntil(() -> true);
        // One second before the interval ends, the map still has two markers even though 1003 was
        // added back.
        assertEquals(2, map.getMarkers().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The final second completes the interval, and the automatic reload brings the third
        // marker back.
        AppHost.waitUntil(() -> map.getMarkers().size() == 3);
    }

    @Test
    public void aPollWithNoVehicleLeftForTheTabClearsItsMap() {
        MonitorVehicleParentFragment parent = openTile(1, MonitorVehicleParentFragment.class);
        page(parent, 4);
        ((SmartTabLayout) parent.getView().findViewById(R.id.viewPagerTab)).getTabAt(3).performClick();
        GoogleMap map = map(page(parent, 3));
        AppHost.waitUntil(() -> map.getMarkers().size() == 1);
        synchronized (backend.data()) {
            backend.data().users.get(0).vehicles.remove("1002");
        }
        main.findViewById(R.id.actonBarTopRightImgV).performClick();
        AppHost.waitUntil(() -> map.getMarkers().isEmpty());
    }

    /** Polling stops while the app is in the background and starts again on its return. */
    @Test
    public void pollingStopsInTheBackgroundAndStartsAgainOnReturn() throws Exception {
        GoogleMap map = map(page(openTile(1, MonitorVehicleParentFragment.class), 4));
        AppHost.waitUntil(() -> map.getMarkers().size() == 3);
        synchronized (backend.data()) {
            backend.data().users.get(0).vehicles.remove("1003");
        }
        AppHost.toBackground(main);
        Duration interval = Duration.ofSeconds(UserVehiclesModel.getInstance().response.refreshInterval);
        shadowOf(Looper.getMainLooper()).idleFor(interval);
        // The real-time sleep gives any off-main-thread request a chance to run. A poll in the
        // background would have dropped a marker, so three markers mean none ran.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, map.getMarkers().size());

        AppHost.toFront(main);
        AppHost.waitUntil(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(interval);
        // After returning, one interval is enough for the next poll to show the shrunken list.
        AppHost.waitUntil(() -> map.getMarkers().size() == 2);
    }

    /** Map buttons tapped while the tab's map is still loading do nothing; then the map shows the vehicles. */
    @Test
    public void mapButtonsTappedBeforeTheMapIsReadyDoNothing() {
        // Logs in and taps tile 1 by hand rather than with openTile, so nothing waits on the map.
        main = AppHost.loginToDashboard("demo", "demo123", false);
        GridView grid = (GridView) AppHost.screen(main).getView().findViewById(R.id.dashboardGV);
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        grid.performItemClick(null, 1, 1);
        // the map's ready call, queued with the tab's view, is still to come
        Fragment[] page = new Fragment[1];
        // Steps until page 4 has a view but, as the comment above says, before the map's ready
        // callback has run.
        AppHost.stepUntil(() -> {
            Fragment screen = AppHost.screen(main);
            ViewPager pager = screen == null || screen.getView() == null ? null : (ViewPager) screen.getView().findViewById(R.id.monitorVehicleVPager);
            page[0] = pager == null || pager.getAdapter() == null ? null : ((FragmentPagerAdapter) pager.getAdapter()).getItem(4);
            return page[0] != null && page[0].getView() != null;
        });
        // None of the three taps may throw; the map still ends up with all three markers
        // afterwards.
        for (int id : new int[]{R.id.mapViewBtn, R.id.nextBtn, R.id.boundVehicleBtn}) {
            page[0].getView().findViewById(id).performClick();
        }
        GoogleMap map = map(page[0]);
        AppHost.waitUntil(() -> map.getMarkers().size() == 3);
    }

    // ---- points of interest ----

    @Test
    public void poiListShowsTypeAndNameAndDeleteRemovesInTheBackend() {
        ListView list = poiList();
        // Row 0 is POI 301.
        assertEquals("Type: Office", text(list.getChildAt(0), R.id.poiTypeTv));
        assertEquals("Name: Head office", text(list.getChildAt(0), R.id.poiNameTv));

        list.getChildAt(0).findViewById(R.id.poiDeleteBtn).performClick();
        AppHost.waitUntil(() -> list.getCount() == 2);
        // Only the first user's POIs are compared, through poiIds; 301 is gone in the backend.
        assertEquals(Arrays.asList("302", "303"), poiIds());
        assertEquals("Name: Marina fuel", text(list.getChildAt(0), R.id.poiNameTv));
    }

    @Test
    public void editShowsMarkerAndCircleAndTheDialogSavesAndCloses() {
        ListView list = poiList();
        // Row 1 is POI 302, "Marina fuel".
        list.getChildAt(1).findViewById(R.id.poiEditBtn).performClick();
        POIAddEditFragment edit = AppHost.waitForScreen(main, POIAddEditFragment.class);
        GoogleMap map = map(edit);
        AppHost.waitUntil(() -> map.getCircles().size() == 1);
        Marker marker = map.getMarkers().get(0);
        Circle circle = map.getCircles().get(0);
        assertEquals(new LatLng(25.0805, 55.1403), marker.getPosition());
        assertEquals(R.drawable.marker_red, marker.getIcon().getResourceId());
        assertEquals(150, circle.getRadius(), 0.01);
        // The device-location button is hidden while editing an existing POI.
        assertEquals(View.GONE, edit.getView().findViewById(R.id.mobileLocBtn).getVisibility());

        // A short tap (hold false) on the marker's screen point opens the edit dialog.
        tap(mapFragment(edit).getView(), map.getProjection().toScreenLocation(marker.getPosition()), false);
        View dialog = dialog(edit);
        assertEquals("Marina fuel", text(dialog, R.id.poiNameEdt));
        assertEquals("Fuel station", text(dialog, R.id.poiTypeSpinner));
        assertEquals("fuel", text(dialog, R.id.poiKeywordEdt));
        assertEquals("150", text(dialog, R.id.radiusShowEdt));
        ((TextView) dialog.findViewById(R.id.poiNameEdt)).setText("Marina fuel & wash #2");
        // One press of the up button adds 1, so 150 is saved as 151.
        dialog.findViewById(R.id.radiusUpBtn).performClick();
        dialog.findViewById(R.id.savePOIBtn).performClick();

        AppHost.waitForScreen(main, POIListFragment.class);
        BackendData.Poi saved = backend.data().pois.stream().filter(p -> p.id.equals("302")).findFirst().get();
        assertEquals("Marina fuel & wash #2", saved.name);
        assertEquals(151, saved.radius);
        assertEquals(25.0805, saved.lat, 1e-9);
    }

    @Test
    public void radiusKeepsAMinimumOfFiveAndARefusedSaveKeepsTheScreen() {
        POIAddEditFragment add = openAdd(null);
        // The map is waited for so the screen is ready before the description text and the long
        // press.
        map(add);
        View mapView = mapFragment(add).getView();
        AppHost.waitUntil(() -> text(add.getView(), R.id.poiDescTv).length() > 0);
        // A long press at the centre opens the dialog for a new point, and the radius starts at
        // the minimum of 5.
        tap(mapView, new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), true);
        View dialog = dialog(add);
        TextView radius = (TextView) dialog.findViewById(R.id.radiusShowEdt);
        assertEquals("5", radius.getText().toString());
        dialog.findViewById(R.id.radiusDownBtn).performClick();
        assertEquals("5", radius.getText().toString());
        dialog.findViewById(R.id.radiusUpBtn).performClick();
        assertEquals("6", radius.getText().toString());
        // a first digit under 5 stays, so 20 can be typed; the floor still holds for the buttons
        radius.setText("2");
        assertEquals("2", radius.getText().toString());
        ((EditText) radius).append("0");
        assertEquals("20", radius.getText().toString());
        radius.setText("3");
        dialog.findViewById(R.id.radiusDownBtn).performClick();
        // Pressing down from a typed 3 lifts the value to the floor of 5 instead of giving 2.
        assertEquals("5", radius.getText().toString());
        radius.setText("40");
        dialog.findViewById(R.id.radiusDownBtn).performClick();
        // Above the floor, down subtracts one: 40 becomes 39.
        assertEquals("39", radius.getText().toString());

        // a save the backend refuses (no name) keeps the screen and says why
        dialog.findViewById(R.id.savePOIBtn).performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(AppHost.screen(main) instanceof POIAddEditFragment);
        // The refused save added nothing to the backend.
        assertEquals(Arrays.asList("301", "302", "303"), poiIds());
    }

    @Test
    public void addStartsAtTheDevicePositionAndSavesThePointLongPressed() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.2);
        here.setLongitude(55.3);
        here.setTime(System.currentTimeMillis());
        // openAdd grants location permission and feeds this fix to the shadow LocationManager
        // before the screen opens. The camera should then start on 25.2, 55.3 at zoom 16.
        POIAddEditFragment add = openAdd(here);
        GoogleMap map = map(add);
        AppHost.waitUntil(() -> map.getCameraPosition().zoom == 16f);
        assertEquals(25.2, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(55.3, map.getCameraPosition().target.longitude, 1e-6);

        View mapView = mapFragment(add).getView();
        Point point = new Point(mapView.getWidth() / 3, mapView.getHeight() / 3);
        // The press point is turned into a LatLng before pressing, so the saved coordinates can be
        // compared with it.
        LatLng pressed = map.getProjection().fromScreenLocation(point);
        tap(mapView, point, true);
        View dialog = dialog(add);
        ((TextView) dialog.findViewById(R.id.poiNameEdt)).setText("Depot gate");
        ((TextView) dialog.findViewById(R.id.poiKeywordEdt)).setText("gate");
        dialog.findViewById(R.id.poiTypeSpinner).performClick();
        PopupMenu types = ShadowPopupMenu.getLatestPopupMenu();
        // Chooses the fourth popup item, which the dialog shows as "Workshop" and the backend
        // stores as type 4.
        shadowOf(types).getOnMenuItemClickListener().onMenuItemClick(types.getMenu().getItem(3));
        ((TextView) dialog.findViewById(R.id.radiusShowEdt)).setText("80");

        // closing keeps what was typed and marks the spot; a tap on that marker reopens it
        dialog.findViewById(R.id.dialogCloseBtn).performClick();
        // After closing, the map shows a circle with the typed radius of 80.
        AppHost.waitUntil(() -> map.getCircles().size() == 1 && map.getCircles().get(0).getRadius() == 80);
        tap(mapView, map.getProjection().toScreenLocation(map.getMarkers().get(0).getPosition()), false);
        View again = dialog(add);
        assertEquals("Depot gate", text(again, R.id.poiNameEdt));
        assertEquals("Workshop", text(again, R.id.poiTypeSpinner));
        ((TextView) again.findViewById(R.id.poiDescEdt)).setText("North gate");
        again.findViewById(R.id.savePOIBtn).performClick();

        AppHost.waitForScreen(main, POIListFragment.class);
        BackendData.Poi saved = backend.data().pois.stream().filter(p -> p.name.equals("Depot gate")).findFirst().get();
        // The new POI is stored under user 15, with type 4 and the keyword and description typed.
        assertEquals(Arrays.asList("15", "4", "gate", "North gate"), Arrays.asList(saved.user, saved.type, saved.keyword, saved.description));
        assertEquals(80, saved.radius);
        assertEquals(pressed.latitude, saved.lat, 1e-6);
        assertEquals(pressed.longitude, saved.lng, 1e-6);
    }

    @Test
    public void addWithoutAFixOffersTheLocationSettings() {
        openAdd(null);
        // With location allowed but no fix, the screen shows an alert titled "GPS is off".
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("GPS is off", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> started = new ArrayList<>();
        AppHost.waitUntil(() -> {
            // Drains every started intent on each poll, because the settings intent may not be the
            // first one started.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                started.add(next.getAction());
            }
            return started.contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        });
    }

    @Test
    public void mapTypeTappedBeforeTheMapIsReadyIsTakenOnceItIs() {
        openTile(3, POIListFragment.class);
        int before = AlthurayaTrackingApplication.mPref.getMapType();
        int toggled = before == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL;
        // The toggle is tapped on the add screen before its map has been requested.
        shadowOf(main).clickMenuItem(R.id.action_add);
        // Running pending transactions gives the add screen a view at once, so the button exists
        // before the map is ready.
        main.getSupportFragmentManager().executePendingTransactions();
        AppHost.screen(main).getView().findViewById(R.id.mapViewBtn).performClick();
        GoogleMap map = map(AppHost.waitForScreen(main, POIAddEditFragment.class));
        // Once the map arrives it takes the toggled type, and the preference holds it too.
        AppHost.waitUntil(() -> map.getMapType() == toggled);
        assertEquals(toggled, AlthurayaTrackingApplication.mPref.getMapType());
    }

    // ---- geo-fence notifications ----

    @Test
    public void geoFenceTileClearsItsBadgeAndListsTheNotifications() {
        // The badge count is set before login, so the dashboard draws "3" on the geo-fence tile.
        AlthurayaTrackingApplication.mPref.setGeoFenceBadgesCount("3");
        main = AppHost.loginToDashboard("demo", "demo123", false);
        GridView grid = (GridView) AppHost.screen(main).getView().findViewById(R.id.dashboardGV);
        assertEquals("3", text(geoFenceTile(grid), R.id.customBadgeText));
        grid.performItemClick(geoFenceTile(grid), 5, 5);
        GeoFenceFragment screen = AppHost.waitForScreen(main, GeoFenceFragment.class);
        ListView list = (ListView) screen.getView().findViewById(R.id.geoFenceLv);
        AppHost.waitUntil(() -> list.getAdapter() != null);
        // The first page of notifications holds 20 rows, footers excluded.
        assertEquals(20, rows(list));
        assertTrue(text(list.getChildAt(0), R.id.gfDescriptionTv).length() > 0);
        assertEquals("Search", text(screen.getView(), R.id.searchBtn));

        main.onBackPressed();
        MainDashBoardFragment dashboard = AppHost.waitForScreen(main, MainDashBoardFragment.class);
        GridView again = (GridView) dashboard.getView().findViewById(R.id.dashboardGV);
        // Opening the tile cleared the badge, so after going back the badge text is hidden.
        assertEquals(View.GONE, geoFenceTile(again).findViewById(R.id.customBadgeText).getVisibility());
    }

    @Test
    public void geoFenceLoadsMoreAtTheEndSearchNarrowsAndPullDownReloads() throws Exception {
        synchronized (backend.data()) {
            // The renamed vehicle gives the search below a keyword containing "&".
            BackendData.find(backend.data().vehicles, "1002").name = "R&D van";
        }
        GeoFenceFragment screen = openTile(5, GeoFenceFragment.class);
        ListView list = (ListView) screen.getView().findViewById(R.id.geoFenceLv);
        AppHost.waitUntil(() -> list.getAdapter() != null && rows(list) == 20);
        // a keyword typed but not searched for yet does not change the list load-more goes on with
        ((TextView) screen.getView().findViewById(R.id.searchEdt)).setText("R&D");
        // Selecting the last row scrolls to the end, which triggers loading of the next page.
        list.setSelection(list.getCount() - 1);
        AppHost.waitUntil(() -> rows(list) > 20);
        List<String> every = descriptions(list);
        assertEquals(28, every.size());
        // All 28 descriptions are distinct, so the second page did not repeat rows from the first.
        assertEquals(every.size(), new HashSet<>(every).size());

        ((TextView) screen.getView().findViewById(R.id.searchEdt)).setText("R&D");
        screen.getView().findViewById(R.id.searchBtn).performClick();
        // The expected search result is taken from the full list by substring, so its order must
        // match as well.
        List<String> van = every.stream().filter(t -> t.contains("R&D van")).collect(Collectors.toList());
        AppHost.waitUntil(() -> rows(list) == van.size());
        assertEquals(van, descriptions(list));

        synchronized (backend.data()) {
            backend.data().users.get(0).vehicles.remove("1002");
        }
        // The R&D keyword is still searched, and with 1002 no longer the user's vehicle the
        // pull-down reload returns no rows.
        AlertsTest.pullDown(screen.getView().findViewById(R.id.refreshLayout));
        AppHost.waitUntil(() -> rows(list) == 0);
    }

    // ---- helpers ----

    private <T extends Fragment> T openTile(int tile, Class<T> screen) {
        main = AppHost.loginToDashboard("demo", "demo123", false);
        GridView grid = (GridView) AppHost.screen(main).getView().findViewById(R.id.dashboardGV);
        // Waits until the grid holds more than tile items, so the requested position exists.
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > tile);
        grid.performItemClick(null, tile, tile);
        return AppHost.waitForScreen(main, screen);
    }

    private ListView poiList() {
        ListView list = (ListView) openTile(3, POIListFragment.class).getView().findViewById(R.id.poiLv);
        // This user has three POIs, and all three rows must be laid out before helpers use
        // getChildAt.
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        return list;
    }

    /** The POI add screen from the list's menu, with location allowed and the given fix (or none). */
    private POIAddEditFragment openAdd(Location fix) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the screen opens so it can ask for a location at start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fix != null) {
            // A fix is only simulated when one is given; with null the screen finds no position.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        openTile(3, POIListFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_add);
        return AppHost.waitForScreen(main, POIAddEditFragment.class);
    }

    private static Fragment page(MonitorVehicleParentFragment parent, int position) {
        ViewPager pager = (ViewPager) parent.getView().findViewById(R.id.monitorVehicleVPager);
        AppHost.waitUntil(() -> pager.getAdapter() != null);
        // Waits for the adapter, then for the page fragment's view, so its buttons and map
        // container can be found.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        AppHost.waitUntil(() -> page.getView() != null);
        return page;
    }

    private static SupportMapFragment mapFragment(Fragment screen) {
        return (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapContainer);
    }

    private static GoogleMap map(Fragment screen) {
        GoogleMap[] map = new GoogleMap[1];
        AppHost.waitUntil(() -> mapFragment(screen) != null);
        // The map only arrives through the async callback, so it is stored in a one-element array
        // that the lambda can write.
        mapFragment(screen).getMapAsync(m -> map[0] = m);
        AppHost.waitUntil(() -> map[0] != null);
        return map[0];
    }

    private static UserVehiclesModel.Vehicle vehicle(String name) {
        return UserVehiclesModel.getInstance().response.vehicleList.stream().filter(v -> v.TrackerName.equals(name)).findFirst().get();
    }

    private static Marker markerAt(GoogleMap map, UserVehiclesModel.Vehicle v) {
        // Coordinates are parsed from the vehicle's string fields, and the marker must match them
        // exactly through LatLng.equals.
        LatLng at = new LatLng(Double.parseDouble(v.Latitute), Double.parseDouble(v.Langtitute));
        return map.getMarkers().stream().filter(m -> m.getPosition().equals(at)).findFirst().get();
    }

    /** Every marker lies inside the map's view. */
    private static void assertFitsAll(Fragment page, GoogleMap map) {
        View mapView = mapFragment(page).getView();
        for (Marker m : map.getMarkers()) {
            Point p = map.getProjection().toScreenLocation(m.getPosition());
            // Strict bounds: a marker lying on the edge of the view fails the check.
            assertTrue(m + " at " + p, p.x > 0 && p.x < mapView.getWidth() && p.y > 0 && p.y < mapView.getHeight());
        }
    }

    /** A finger on the map: a tap, or a press held past the long-press time. */
    private static void tap(View mapView, Point at, boolean hold) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, so the framework treats them as one gesture.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0);
        mapView.dispatchTouchEvent(down);
        if (hold) {
            // Holding idles the main looper for a second before the up event so a long press is
            // recognised.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0);
        mapView.dispatchTouchEvent(up);
        // The events are recycled once dispatched, because obtain takes them from a shared pool.
        down.recycle();
        up.recycle();
    }

    /** The POI dialog's view, once shown. */
    private static View dialog(POIAddEditFragment screen) {
        AppHost.waitUntil(() -> {
            // The dialog is looked up in the screen's fragment manager under the tag
            // "poi_dialog.", trailing period included.
            DialogFragment d = (DialogFragment) screen.getFragmentManager().findFragmentByTag("poi_dialog.");
            return d != null && d.getView() != null && d.getDialog().isShowing();
        });
        return ((DialogFragment) screen.getFragmentManager().findFragmentByTag("poi_dialog.")).getView();
    }

    /** The sixth tile, scrolled into view. */
    private static View geoFenceTile(GridView grid) {
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getCount() == 6);
        // Scrolling to position 5 makes the sixth tile laid out. getChildAt takes its index
        // relative to the first visible position.
        grid.setSelection(5);
        AppHost.waitUntil(() -> grid.getLastVisiblePosition() == 5);
        return grid.getChildAt(5 - grid.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int rows(ListView list) {
        // Footer views count in getCount, so they are subtracted to leave only notification rows.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static List<String> descriptions(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            Object row = list.getItemAtPosition(i);
            // getItemAtPosition returns the adapter's GeoFenceModel.Data objects, whose
            // description texts are what gets compared.
            out.add(((com.valvivel.appDataModels.GeoFenceModel.Data) row).gfDescription);
        }
        return out;
    }

    private List<String> poiIds() {
        synchronized (backend.data()) {
            // Only the first user's POIs (user 15) are listed, in backend order.
            return backend.data().pois.stream().filter(p -> p.user.equals("15")).map(p -> p.id).collect(Collectors.toList());
        }
    }
}
