/*
 * Robolectric tests that drive the core tracking screen's History tab (page 1) and Reports tab
 * (page 3) by real clicks against a tracking backend started for each test, then check the drawn
 * map, the list rows and the labels. Each test logs in through AppHost, opens tracking through the
 * first dashboard tile and the first vehicle, fills the tab's form with the helpers below and
 * waits for the result screen. Loads are asynchronous, so every check polls with
 * AppHost.waitUntil, and replay timing is advanced with the shadow main looper's idleFor. setUp
 * forces the default zone to UTC before the backend starts, and tearDown restores it after
 * stopping the backend.
 */
package com.valvivel;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appDataModels.TripHistoryModel;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.appBase.VehicleListFragment;
import com.valvivel.appFragments.coreTracking.CoreTrackingParentFragment;
import com.valvivel.appFragments.coreTracking.history.CoreTrackingHistoryFragment;
import com.valvivel.appFragments.coreTracking.history.HistoryMapFragment;
import com.valvivel.appFragments.coreTracking.history.TripDataListFragment;
import com.valvivel.appFragments.coreTracking.history.TripsSummaryListFragment;
import com.valvivel.appFragments.coreTracking.reports.ConsolidatedReportFragment;
import com.valvivel.appFragments.coreTracking.reports.GeoFenceReportsFragment;
import com.valvivel.appFragments.coreTracking.reports.OverSpeedReportsFragment;
import com.valvivel.appFragments.coreTracking.reports.ReportFragment;
import com.valvivel.appFragments.coreTracking.reports.TripReportSignalsListFragment;
import com.valvivel.appFragments.coreTracking.reports.TripsReportSummaryListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.LockSupport;

import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the History and Reports tabs of core tracking against the backend replacement. The
 * machine zone is pinned to UTC so the track of data.json (placed in that zone) falls at fixed
 * clock times in the demo user's zone (UTC+4).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndReportsTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees another's server state.
     */
    private TrackingBackend backend;
    /**
     * The JVM default zone from before the test, restored in tearDown so the UTC override does not
     * leak into later test classes.
     */
    private TimeZone zone;
    /**
     * ISO dates (yyyy-MM-dd) in UTC, matching the date prefixes the screens print, such as the
     * "Time: " line of the info panel.
     */
    private String today, yesterday;

    @Before
    public void setUp() throws Exception {
        // Read before the override below, otherwise tearDown would put UTC back instead of the
        // real default.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Taken explicitly in UTC so that the dates agree with the pinned default zone used by the
        // app's own formatting.
        today = LocalDate.now(ZoneOffset.UTC).toString();
        yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();
        // Started only after the zone is pinned, so anything the backend derives from the default
        // zone also sees UTC.
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        // Stopped before the zone is restored, the reverse of the order in setUp.
        backend.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void continuousHistoryDrawsTheRouteAndReplaysIt() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        // Tab index 1 is the History page, and its form is the view returned by the page fragment.
        View form = tab(openTracking(main), 1, CoreTrackingHistoryFragment.class).getView();
        assertEquals("Route replay", title(main));
        AdapterView<?> alarms = form.findViewById(R.id.alarmTypeSpinner);
        // The alarm-type spinner gets its adapter only after a load, so the count is read only
        // once an adapter exists.
        AppHost.waitUntil(() -> alarms.getAdapter() != null);
        assertEquals(7, alarms.getAdapter().getCount());
        HistoryMapFragment replay = submitHistory(main, form);
        GoogleMap map = map(replay);
        // Exactly one polyline exists (submitHistory waited for it), and its points are the route
        // in order.
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(9, route.size());
        // The two markers mark the route's ends: index 0 sits on the first point and index 1 on
        // the last (point 8 of 9).
        assertEquals(2, map.getMarkers().size());
        assertEquals(route.get(0), map.getMarkers().get(0).getPosition());
        assertEquals(route.get(8), map.getMarkers().get(1).getPosition());
        // Before play, the panel shows the first point's values, read in infoPanel's fixed order:
        // time, speed, mileage, ignition.
        assertEquals(Arrays.asList("Time: " + today + " 11:30:00", "Speed: 0 km/h", "Mileage: 10288 km", "Ignition: On"),
                infoPanel(replay));
        View topInfo = replay.getView().findViewById(R.id.topInfoContainer);
        assertEquals(View.VISIBLE, topInfo.getVisibility());
        // Saved so the test can check that Pause refits the camera to this same fitted view.
        CameraPosition fitted = map.getCameraPosition();

        // Play moves a marker along the route, the info following it; Pause stops it, hides the
        // info and refits.
        replay.getView().findViewById(R.id.mapPlayBtn).performClick();
        // Play adds a third marker (index 2) that starts on the first route point.
        assertEquals(route.get(0), map.getMarkers().get(2).getPosition());
        // 5.1 s of looper time moves the replay far enough that the panel shows a point with speed
        // 66.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("Speed: 66 km/h", infoPanel(replay).get(1));
        replay.getView().findViewById(R.id.mapPauseBtn).performClick();
        // One more second lets the refit and the hiding of the top info run after Pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        LatLng stopped = map.getMarkers().get(2).getPosition();
        assertEquals(View.GONE, topInfo.getVisibility());
        assertEquals(fitted.target, map.getCameraPosition().target);
        assertEquals(fitted.zoom, map.getCameraPosition().zoom, 0.001);
        // A further 2 s without movement shows that Pause stopped the replay timer, not just the
        // camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(stopped, map.getMarkers().get(2).getPosition());

        // The route shown anew replays from its first point, not where the paused one stood.
        HistoryMapFragment again = submitHistory(main, back(main, 1));
        GoogleMap map2 = map(again);
        again.getView().findViewById(R.id.mapPlayBtn).performClick();
        assertEquals(route.get(0), map2.getMarkers().get(2).getPosition());
        again.getView().findViewById(R.id.mapPauseBtn).performClick();
    }

    @Test
    public void tripHistoryListsDaysAndTripsAndReplaysATrip() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        View form = tab(openTracking(main), 1, CoreTrackingHistoryFragment.class).getView();
        // The trip radio button makes the submit open the per-day trip summary instead of the map.
        form.findViewById(R.id.tripRdBtn).performClick();
        form.findViewById(R.id.submitBtn).performClick();
        ListView days = rows(AppHost.waitForScreen(main, TripsSummaryListFragment.class), R.id.tripsDetailLV);
        assertEquals(1, days.getChildCount());
        List<String> day = AppHost.texts(days.getChildAt(0));
        assertEquals(today, day.get(0));
        // One day row exists, and its texts include the "Trips" label and a count of 2.
        assertTrue(day.toString(), day.containsAll(Arrays.asList("Trips", "2")));
        // The item click on row 0 opens that day's trip list.
        days.performItemClick(days.getChildAt(0), 0, 0);

        TripDataListFragment trips = AppHost.waitForScreen(main, TripDataListFragment.class);
        assertEquals(today, text(trips.getView(), R.id.tripDataDateTv));
        ListView tripList = rows(trips, R.id.tripDataLV);
        assertEquals(2, tripList.getChildCount());
        // The second trip's row holds its start and end times, 14:00:00 and 14:18:00.
        assertTrue(AppHost.texts(tripList.getChildAt(1)).containsAll(Arrays.asList("14:00:00", "14:18:00")));
        tripList.performItemClick(tripList.getChildAt(1), 1, 1);

        HistoryMapFragment replay = AppHost.waitForScreen(main, HistoryMapFragment.class);
        GoogleMap map = map(replay);
        // A trip replay draws its polyline only after the map is ready, so the test waits for it.
        AppHost.waitUntil(() -> map.getPolylines().size() == 1);
        LatLng first = map.getPolylines().get(0).getPoints().get(0);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals("Time: " + today + " 14:00:00", infoPanel(replay).get(0));

        // A replay played to its end can be played again from the first point.
        replay.getView().findViewById(R.id.mapPlayBtn).performClick();
        assertEquals(first, map.getMarkers().get(2).getPosition());
        // 11 s plays the three-point trip to its end; the moving marker is then gone, leaving only
        // the two end markers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(2, map.getMarkers().size());
        // Play after the end restarts from the first point rather than staying at the last.
        replay.getView().findViewById(R.id.mapPlayBtn).performClick();
        assertEquals(first, map.getMarkers().get(2).getPosition());
        replay.getView().findViewById(R.id.mapPauseBtn).performClick();

        // A day the answer holds no summary for (null in its JSON) gets no row.
        main.onBackPressed();
        AppHost.waitForScreen(main, TripDataListFragment.class);
        // A day key whose value is null in the shared singleton's response, as a null in the
        // server's JSON would give; the rebuilt list must skip it.
        TripHistoryModel.getInstance().response.tripMap.put(yesterday, null);
        main.onBackPressed();
        assertEquals(1, rows(AppHost.waitForScreen(main, TripsSummaryListFragment.class), R.id.tripsDetailLV).getChildCount());
    }

    @Test
    public void historyPeriodsAlarmTypeAndFailures() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        View form = tab(openTracking(main), 1, CoreTrackingHistoryFragment.class).getView();

        // Yesterday: the whole of yesterday. Play, Pause and the map type tapped before the map
        // is there do nothing.
        form.findViewById(R.id.yesterdayHistBtn).performClick();
        form.findViewById(R.id.submitBtn).performClick();
        // Stops stepping the looper as soon as the replay screen has a view, so the three buttons
        // are tapped while its map is still not ready.
        View early = beforeMap(main);
        for (int id : new int[]{R.id.mapPlayBtn, R.id.mapPauseBtn, R.id.mapViewBtn}) {
            early.findViewById(id).performClick();
        }
        HistoryMapFragment replay = AppHost.waitForScreen(main, HistoryMapFragment.class);
        GoogleMap yesterdayMap = map(replay);
        AppHost.waitUntil(() -> yesterdayMap.getPolylines().size() == 1);
        assertEquals(2, yesterdayMap.getMarkers().size());
        // The map type stays normal, showing that the early map-type tap changed nothing.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, yesterdayMap.getMapType());
        assertEquals(12, yesterdayMap.getPolylines().get(0).getPoints().size());
        assertEquals("Time: " + yesterday + " 11:25:00", infoPanel(replay).get(0));

        // Custom period: both ends are needed; the time and date pickers set them.
        form = back(main, 1);
        // Custom period with both fields empty: the submit shows an error dialog and opens no
        // screen.
        form.findViewById(R.id.customDateBtn).performClick();
        form.findViewById(R.id.submitBtn).performClick();
        assertErrorDialog("Please enter valid input");
        // Yesterday at 12:00 is picked; the field shows 12:00:01.000, so the screen fills in the
        // seconds itself.
        pick(main, form.findViewById(R.id.edtFromDate), -1, 12, 0);
        assertEquals(yesterday + " 12:00:01.000", text(form, R.id.edtFromDate));
        // The end field gets 15:30:58.000 for a 15:30 pick, again with seconds set by the screen.
        pick(main, form.findViewById(R.id.edtToDate), -1, 15, 30);
        assertEquals(yesterday + " 15:30:58.000", text(form, R.id.edtToDate));
        replay = submitHistory(main, form);
        // Only 4 points of yesterday fall in 12:00–15:30, the first at 12:08.
        assertEquals(4, map(replay).getPolylines().get(0).getPoints().size());
        assertEquals("Time: " + yesterday + " 12:08:00", infoPanel(replay).get(0));

        // Trips under an alarm never raised today: the server's message, no screen change.
        form = back(main, 1);
        form.findViewById(R.id.todayHistBtn).performClick();
        // Spinner position 5 holds alarm id "5", an alarm with no trips today.
        select(form.findViewById(R.id.alarmTypeSpinner), 5, "5");
        form.findViewById(R.id.tripRdBtn).performClick();
        // Cleared so that the wait below can only be satisfied by a toast from this submit.
        ShadowToast.reset();
        form.findViewById(R.id.submitBtn).performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // On the server's error message the app stays on the tracking tabs and opens no trip list.
        assertTrue(AppHost.screen(main) instanceof CoreTrackingParentFragment);
    }

    @Test
    public void aOnePointRouteStaysShownOnPlay() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        View form = tab(openTracking(main), 1, CoreTrackingHistoryFragment.class).getView();

        // Today with the over-speed alarm only: the one point where it was raised.
        form.findViewById(R.id.todayHistBtn).performClick();
        // Position 1 holds alarm id "1", the over-speed alarm, which today's data raises at a
        // single point.
        select(form.findViewById(R.id.alarmTypeSpinner), 1, "1");
        HistoryMapFragment replay = submitHistory(main, form);
        GoogleMap map = map(replay);
        assertEquals(1, map.getPolylines().get(0).getPoints().size());
        List<String> info = infoPanel(replay);
        assertEquals("Speed: 115 km/h", info.get(1));

        // Play has no segment to move along: nothing throws, the point and its info stay shown.
        int markers = map.getMarkers().size();
        replay.getView().findViewById(R.id.mapPlayBtn).performClick();
        // Enough time for several replay steps to have run if any had been scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(markers, map.getMarkers().size());
        assertEquals(info, infoPanel(replay));
        assertEquals(View.VISIBLE, replay.getView().findViewById(R.id.topInfoContainer).getVisibility());
    }

    @Test
    public void consolidatedReportListsEachDayOfThePeriod() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        // Tab index 3 is the Reports page.
        View form = tab(openTracking(main), 3, ReportFragment.class).getView();
        assertEquals("Reports", title(main));
        // The form sets the report-type spinner's tag to "1" once its types are loaded, which
        // selects the consolidated report.
        AppHost.waitUntil(() -> "1".equals(form.findViewById(R.id.reportTypeSpinner).getTag()));
        // Start is yesterday at 00:00 and end is today at 23:59, so the period spans two days.
        pick(main, form.findViewById(R.id.StartDateTv), -1, 0, 0);
        pick(main, form.findViewById(R.id.endDateTv), 0, 23, 59);
        form.findViewById(R.id.reportSubmitBtn).performClick();

        ListView list = rows(AppHost.waitForScreen(main, ConsolidatedReportFragment.class), R.id.consolidatedReportLV);
        // One row per day of the period, in order: yesterday, then today.
        assertEquals(2, list.getChildCount());
        List<String> first = AppHost.texts(list.getChildAt(0));
        assertEquals(yesterday, first.get(0));
        // Yesterday's row reports its first and last ignition times, 11:25:00 and 15:55:00.
        assertTrue(first.toString(), first.containsAll(Arrays.asList("First ignition", "11:25:00", "Last ignition", "15:55:00")));
        assertEquals(today, AppHost.texts(list.getChildAt(1)).get(0));
    }

    @Test
    public void eachReportTypeOpensItsScreen() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        View form = tab(openTracking(main), 3, ReportFragment.class).getView();
        // Submitting with no dates shows the same error dialog as the History form.
        form.findViewById(R.id.reportSubmitBtn).performClick();
        assertErrorDialog("Please enter valid input");
        pick(main, form.findViewById(R.id.StartDateTv), -1, 0, 0);
        pick(main, form.findViewById(R.id.endDateTv), 0, 23, 59);

        // Position 1 with id "2" opens the trip report: two day rows, and the first day's list
        // holds two trips.
        submitReport(form, 1, "2");
        ListView days = rows(AppHost.waitForScreen(main, TripsReportSummaryListFragment.class), R.id.tripsDetailLV);
        assertEquals(2, days.getChildCount());
        days.performItemClick(days.getChildAt(0), 0, 0);
        assertEquals(2, rows(AppHost.waitForScreen(main, TripReportSignalsListFragment.class), R.id.tripDataLV).getChildCount());
        // Back from the signals list to the day list; back(main, 3) below then leaves it for the
        // Reports form.
        main.onBackPressed();

        // Position 2 with id "3" is the geo-fence report, whose screen sets its own action bar
        // title.
        submitReport(back(main, 3), 2, "3");
        ExpandableListView fences = groups(AppHost.waitForScreen(main, GeoFenceReportsFragment.class), R.id.geoFenceReportLV);
        assertEquals("Geo-fence report", title(main));
        // The first 11 texts are the first group's date, then its label and value pairs for one
        // fence exit.
        assertEquals(Arrays.asList(yesterday, "Plate", "A 12345", "Vehicle", "Truck 1", "Fence", "Depot", "Type", "Exit",
                "Date", yesterday + " 11:33:00"), AppHost.texts(fences).subList(0, 11));

        // Position 3 with id "4" is the over-speed report, grouped by day like the geo-fence one.
        submitReport(back(main, 3), 3, "4");
        ExpandableListView speeding = groups(AppHost.waitForScreen(main, OverSpeedReportsFragment.class), R.id.overSpeedReportLV);
        List<String> first = AppHost.texts(speeding);
        assertEquals(yesterday, first.get(0));
        assertTrue(first.toString(), first.containsAll(Arrays.asList("Start time", "11:41:00", "Maximum speed", "108")));
    }

    @Test
    public void languageChangeReloadsHistoryAndReportLabels() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingParentFragment parent = openTracking(main);
        // The same two page instances are kept so the check below shows their labels reloaded in
        // place.
        CoreTrackingHistoryFragment history = tab(parent, 1, CoreTrackingHistoryFragment.class);
        ReportFragment reports = page(parent, ReportFragment.class);
        assertEquals("Submit", text(reports.getView(), R.id.reportSubmitBtn));
        // Leaves the tabs for a replay screen, so the back press below resumes the tracking
        // parent.
        submitHistory(main, history.getView());

        // What the language screen stores on a change (J24), then back to the tabs.
        AlthurayaTrackingApplication.mPref.setLanguageID("2");
        AlthurayaTrackingApplication.mPref.setLanguageChange(true);
        // On return the parent sees the change flag, reloads the labels and clears the flag; the
        // wait below relies on that clearing.
        main.onBackPressed();
        AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
        AppHost.waitUntil(() -> !AlthurayaTrackingApplication.mPref.isLanguageChange());
        // After the reload, the same views hold the strings written here as escapes in place of
        // the English ones.
        assertEquals("\u0627\u0644\u064a\u0648\u0645", text(history.getView(), R.id.todayHistBtn));
        assertEquals("\u0625\u0631\u0633\u0627\u0644", text(reports.getView(), R.id.reportSubmitBtn));
        assertEquals("\u0645\u0646", text(reports.getView(), R.id.tvFromDateLabel));
    }

    /* Helpers */

    /** Dashboard tile 0, then the first vehicle (Truck 1). */
    private static CoreTrackingParentFragment openTracking(MainActivity main) {
        // The dashboard grid fills asynchronously; tile 0 is clicked with a null view once it has
        // any item.
        GridView grid = AppHost.waitForScreen(main, MainDashBoardFragment.class).getView().findViewById(R.id.dashboardGV);
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);
        ListView list = rows(AppHost.waitForScreen(main, VehicleListFragment.class), R.id.vehicleListView);
        // Row 0 is the first vehicle; its click opens the tracking parent with its tabs.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
    }

    /** Taps the tab and returns its page once it shows. */
    private static <T extends Fragment> T tab(CoreTrackingParentFragment parent, int index, Class<T> type) {
        // The pager gets its adapter after the parent loads, and tapping a tab before then would
        // not change pages.
        ViewPager pager = parent.getView().findViewById(R.id.coreTrackVPager);
        AppHost.waitUntil(() -> pager.getAdapter() != null);
        ((SmartTabLayout) parent.getView().findViewById(R.id.viewPagerTab)).getTabAt(index).performClick();
        // Waits until the pager is on that index and the page of that type has a view and is
        // resumed, so its form is usable.
        AppHost.waitUntil(() -> pager.getCurrentItem() == index && page(parent, type) != null && page(parent, type).isResumed());
        return page(parent, type);
    }

    /**
     * Returns the first child fragment of that type that has a view, or null. A null list from the
     * fragment manager is read as empty.
     */
    private static <T extends Fragment> T page(CoreTrackingParentFragment parent, Class<T> type) {
        List<Fragment> pages = parent.getChildFragmentManager().getFragments();
        for (Fragment f : pages == null ? new ArrayList<Fragment>() : pages) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Back from a result screen to the core tracking tab; returns the tab's view. */
    private static View back(MainActivity main, int index) {
        main.onBackPressed();
        // Index 1 maps to the History page; any other index maps to the Reports page.
        Class<? extends Fragment> type = index == 1 ? CoreTrackingHistoryFragment.class : ReportFragment.class;
        return tab(AppHost.waitForScreen(main, CoreTrackingParentFragment.class), index, type).getView();
    }

    private static HistoryMapFragment submitHistory(MainActivity main, View form) {
        form.findViewById(R.id.submitBtn).performClick();
        HistoryMapFragment replay = AppHost.waitForScreen(main, HistoryMapFragment.class);
        // One polyline means the route is drawn, so the map and info panel are ready for checks.
        AppHost.waitUntil(() -> map(replay).getPolylines().size() == 1);
        return replay;
    }

    /** Runs the main looper a task at a time until the route replay has its view, its map not yet ready. */
    private static View beforeMap(MainActivity main) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A wall-clock limit of 15 s, since looper time does not move while the backend answers on
        // other threads.
        long end = System.currentTimeMillis() + 15000;
        while (!(AppHost.screen(main) instanceof HistoryMapFragment && AppHost.screen(main).getView() != null)) {
            assertTrue("no route replay", System.currentTimeMillis() < end);
            // When the looper is idle it sleeps 20 ms so the backend's reply can post work;
            // otherwise it runs exactly one task, so the loop halts before the map callback.
            if (looper.isIdle()) {
                LockSupport.parkNanos(20_000_000);
            } else {
                looper.runOneTask();
            }
        }
        return AppHost.screen(main).getView();
    }

    private static void submitReport(View form, int position, String id) {
        select(form.findViewById(R.id.reportTypeSpinner), position, id);
        form.findViewById(R.id.reportSubmitBtn).performClick();
    }

    /**
     * Waits for the map fragment in the screen's container, then captures the map from getMapAsync
     * through a one-element array, as a lambda can only set an element, not a local.
     */
    private static GoogleMap map(Fragment screen) {
        AppHost.waitUntil(() -> screen.getChildFragmentManager().findFragmentById(R.id.mapContainer) != null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapContainer)).getMapAsync(m -> map[0] = m);
        AppHost.waitUntil(() -> map[0] != null);
        return map[0];
    }

    /** Taps a date field, answers the date picker (day offset from today), then the time picker. */
    private static void pick(MainActivity main, View field, int dayOffset, int hour, int minute) {
        // One click on the field shows both the date picker and the time picker, so both are
        // awaited before answering either.
        FragmentManager fm = main.getSupportFragmentManager();
        field.performClick();
        AppHost.waitUntil(() -> fm.findFragmentByTag("datepicker") != null && fm.findFragmentByTag("datepicker").getView() != null
                && fm.findFragmentByTag("timepicker") != null && fm.findFragmentByTag("timepicker").getView() != null);
        DatePickerDialog date = (DatePickerDialog) fm.findFragmentByTag("datepicker");
        // The offset is counted from the current date in the default zone, which these tests pin
        // to UTC.
        LocalDate day = LocalDate.now().plusDays(dayOffset);
        // The month is passed minus one, because the picker counts months from zero as Calendar
        // does.
        date.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getView().findViewById(R.id.done).performClick();
        TimePickerDialog time = (TimePickerDialog) fm.findFragmentByTag("timepicker");
        ((RadialPickerLayout) time.getView().findViewById(R.id.time_picker)).setTime(hour, minute);
        time.getView().findViewById(R.id.done_button).performClick();
        // Both pickers must be gone before the field's text is read, or the value would not yet be
        // set.
        AppHost.waitUntil(() -> fm.findFragmentByTag("datepicker") == null && fm.findFragmentByTag("timepicker") == null);
    }

    /** Picks a spinner item; the screen keeps the picked id as the spinner's tag. */
    private static void select(AdapterView<?> spinner, int position, String id) {
        AppHost.waitUntil(() -> spinner.getAdapter() != null);
        spinner.setSelection(position);
        AppHost.waitUntil(() -> id.equals(spinner.getTag()));
    }

    private static void assertErrorDialog(String message) {
        // Only a showing AlertDialog counts, so an earlier dismissed dialog cannot satisfy the
        // wait.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog.getWindow().getDecorView(), android.R.id.message));
        // Dismissed with the positive button and awaited, so a later assertErrorDialog sees a new
        // dialog and not this one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> !dialog.isShowing());
    }

    /**
     * Waits for at least one laid-out row; getChildCount counts drawn rows, not adapter items.
     */
    private static ListView rows(Fragment screen, int id) {
        ListView list = screen.getView().findViewById(id);
        AppHost.waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** The report's groups, every one drawn expanded. */
    private static ExpandableListView groups(Fragment screen, int id) {
        // Requires exactly two groups, and group 0 expanded, so the texts read from the list
        // include its children.
        ExpandableListView list = screen.getView().findViewById(id);
        AppHost.waitUntil(() -> list.getChildCount() > 0);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        return list;
    }

    /**
     * The four texts in fixed order (time, speed, mileage, ignition), so tests can compare the
     * whole panel or index into it.
     */
    private static List<String> infoPanel(HistoryMapFragment replay) {
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.timeTv, R.id.speedTv, R.id.mileageTv, R.id.engineTv}) {
            out.add(text(replay.getView(), id));
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Read from the window's decor view, since the title is a view in the activity's custom action
     * bar and not in a fragment.
     */
    private static String title(MainActivity main) {
        return text(main.getWindow().getDecorView(), R.id.actionBarTitle);
    }
}
