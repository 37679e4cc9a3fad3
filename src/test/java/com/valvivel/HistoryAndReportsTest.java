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
import android.widget.RadioButton;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the History and Reports tabs of core tracking against the backend replacement. The
 * machine zone is pinned to UTC so the track of data.json (placed in that zone) falls at fixed
 * clock times in the demo user's zone (UTC+4).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndReportsTest {

    private TrackingBackend backend;
    private TimeZone zone;
    private String today, yesterday;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        today = LocalDate.now(ZoneOffset.UTC).toString();
        yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void continuousHistoryDrawsTheRouteAndReplaysIt() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingHistoryFragment history = tab(openTracking(main, 0), 1, CoreTrackingHistoryFragment.class);
        assertEquals("Route replay", title(main));
        AdapterView<?> alarms = history.getView().findViewById(R.id.alarmTypeSpinner);
        AppHost.waitUntil(() -> alarms.getAdapter() != null);
        assertEquals(7, alarms.getAdapter().getCount());
        history.getView().findViewById(R.id.submitBtn).performClick();

        HistoryMapFragment replay = AppHost.waitForScreen(main, HistoryMapFragment.class);
        GoogleMap map = map(replay);
        AppHost.waitUntil(() -> map.getPolylines().size() == 1);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(9, route.size());
        assertEquals(2, map.getMarkers().size());
        assertEquals(route.get(0), map.getMarkers().get(0).getPosition());
        assertEquals(route.get(8), map.getMarkers().get(1).getPosition());
        assertEquals(Arrays.asList("Time: " + today + " 11:30:00", "Speed: 0 km/h", "Mileage: 10288 km", "Ignition: On"),
                infoPanel(replay));
        assertEquals(View.GONE, replay.getView().findViewById(R.id.topInfoContainer).getVisibility());

        // Play moves a marker along the route, the info following it; Pause stops it.
        replay.getView().findViewById(R.id.mapPlayBtn).performClick();
        assertEquals(View.VISIBLE, replay.getView().findViewById(R.id.topInfoContainer).getVisibility());
        assertEquals(3, map.getMarkers().size());
        assertEquals(route.get(0), map.getMarkers().get(2).getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("Speed: 66 km/h", infoPanel(replay).get(1));
        replay.getView().findViewById(R.id.mapPauseBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        LatLng stopped = map.getMarkers().get(2).getPosition();
        assertEquals(View.GONE, replay.getView().findViewById(R.id.topInfoContainer).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(stopped, map.getMarkers().get(2).getPosition());

        // The route shown anew replays from its first point, not where the paused one stood.
        main.onBackPressed();
        tab(AppHost.waitForScreen(main, CoreTrackingParentFragment.class), 1, CoreTrackingHistoryFragment.class)
                .getView().findViewById(R.id.submitBtn).performClick();
        HistoryMapFragment again = AppHost.waitForScreen(main, HistoryMapFragment.class);
        GoogleMap map2 = map(again);
        AppHost.waitUntil(() -> map2.getPolylines().size() == 1);
        again.getView().findViewById(R.id.mapPlayBtn).performClick();
        assertEquals(route.get(0), map2.getMarkers().get(2).getPosition());
        again.getView().findViewById(R.id.mapPauseBtn).performClick();
    }

    @Test
    public void tripHistoryListsDaysAndTripsAndReplaysATrip() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingHistoryFragment history = tab(openTracking(main, 0), 1, CoreTrackingHistoryFragment.class);
        history.getView().findViewById(R.id.tripRdBtn).performClick();
        history.getView().findViewById(R.id.submitBtn).performClick();

        TripsSummaryListFragment days = AppHost.waitForScreen(main, TripsSummaryListFragment.class);
        ListView dayList = rows(days.getView(), R.id.tripsDetailLV);
        assertEquals(1, dayList.getChildCount());
        List<String> day = AppHost.texts(dayList.getChildAt(0));
        assertEquals(today, day.get(0));
        assertTrue(day.toString(), day.containsAll(Arrays.asList("Trips", "2")));
        dayList.performItemClick(dayList.getChildAt(0), 0, 0);

        TripDataListFragment trips = AppHost.waitForScreen(main, TripDataListFragment.class);
        assertEquals(today, ((TextView) trips.getView().findViewById(R.id.tripDataDateTv)).getText().toString());
        ListView tripList = rows(trips.getView(), R.id.tripDataLV);
        assertEquals(2, tripList.getChildCount());
        assertTrue(AppHost.texts(tripList.getChildAt(1)).containsAll(Arrays.asList("14:00:00", "14:18:00")));
        tripList.performItemClick(tripList.getChildAt(1), 1, 1);

        HistoryMapFragment replay = AppHost.waitForScreen(main, HistoryMapFragment.class);
        GoogleMap map = map(replay);
        AppHost.waitUntil(() -> map.getPolylines().size() == 1);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(3, route.size());
        assertEquals("Time: " + today + " 14:00:00", infoPanel(replay).get(0));

        // A replay played to its end can be played again from the first point.
        replay.getView().findViewById(R.id.mapPlayBtn).performClick();
        assertEquals(route.get(0), map.getMarkers().get(2).getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(2, map.getMarkers().size());
        replay.getView().findViewById(R.id.mapPlayBtn).performClick();
        assertEquals(3, map.getMarkers().size());
        assertEquals(route.get(0), map.getMarkers().get(2).getPosition());
        replay.getView().findViewById(R.id.mapPauseBtn).performClick();
    }

    @Test
    public void historyPeriodsAlarmTypeAndFailures() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingHistoryFragment history = tab(openTracking(main, 0), 1, CoreTrackingHistoryFragment.class);
        View form = history.getView();

        // Yesterday: the whole of yesterday.
        form.findViewById(R.id.yesterdayHistBtn).performClick();
        form.findViewById(R.id.submitBtn).performClick();
        HistoryMapFragment replay = AppHost.waitForScreen(main, HistoryMapFragment.class);
        AppHost.waitUntil(() -> map(replay).getPolylines().size() == 1);
        assertEquals(12, map(replay).getPolylines().get(0).getPoints().size());
        assertEquals("Time: " + yesterday + " 11:25:00", infoPanel(replay).get(0));
        main.onBackPressed();
        history = tab(AppHost.waitForScreen(main, CoreTrackingParentFragment.class), 1, CoreTrackingHistoryFragment.class);
        form = history.getView();

        // Custom period: both ends are needed; time then date pickers set them.
        form.findViewById(R.id.customDateBtn).performClick();
        form.findViewById(R.id.submitBtn).performClick();
        assertErrorDialog("Please enter valid input");
        pick(main, form.findViewById(R.id.edtFromDate), -1, 12, 0);
        assertEquals(yesterday + " 12:00:01.000", ((TextView) form.findViewById(R.id.edtFromDate)).getText().toString());
        pick(main, form.findViewById(R.id.edtToDate), -1, 15, 30);
        assertEquals(yesterday + " 15:30:58.000", ((TextView) form.findViewById(R.id.edtToDate)).getText().toString());
        form.findViewById(R.id.submitBtn).performClick();
        HistoryMapFragment custom = AppHost.waitForScreen(main, HistoryMapFragment.class);
        AppHost.waitUntil(() -> map(custom).getPolylines().size() == 1);
        assertEquals(4, map(custom).getPolylines().get(0).getPoints().size());
        assertEquals("Time: " + yesterday + " 12:08:00", infoPanel(custom).get(0));
        main.onBackPressed();
        history = tab(AppHost.waitForScreen(main, CoreTrackingParentFragment.class), 1, CoreTrackingHistoryFragment.class);
        form = history.getView();

        // Today with the over-speed alarm only: the one point where it was raised.
        form.findViewById(R.id.todayHistBtn).performClick();
        AdapterView<?> alarms = form.findViewById(R.id.alarmTypeSpinner);
        AppHost.waitUntil(() -> alarms.getAdapter() != null);
        select(alarms, 1, "1");
        form.findViewById(R.id.submitBtn).performClick();
        HistoryMapFragment overSpeed = AppHost.waitForScreen(main, HistoryMapFragment.class);
        AppHost.waitUntil(() -> map(overSpeed).getPolylines().size() == 1);
        assertEquals(1, map(overSpeed).getPolylines().get(0).getPoints().size());
        assertEquals("Speed: 115 km/h", infoPanel(overSpeed).get(1));
        main.onBackPressed();
        history = tab(AppHost.waitForScreen(main, CoreTrackingParentFragment.class), 1, CoreTrackingHistoryFragment.class);
        form = history.getView();

        // Trips with the same alarm and no trip under it: the server's message, no screen change.
        ShadowToast.reset();
        AdapterView<?> alarms2 = form.findViewById(R.id.alarmTypeSpinner);
        AppHost.waitUntil(() -> alarms2.getAdapter() != null);
        select(alarms2, 5, "5");
        form.findViewById(R.id.tripRdBtn).performClick();
        form.findViewById(R.id.submitBtn).performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(AppHost.screen(main) instanceof CoreTrackingParentFragment);
    }

    @Test
    public void consolidatedReportListsEachDayOfThePeriod() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        ReportFragment reports = tab(openTracking(main, 0), 3, ReportFragment.class);
        assertEquals("Reports", title(main));
        View form = reports.getView();
        AdapterView<?> type = form.findViewById(R.id.reportTypeSpinner);
        AppHost.waitUntil(() -> "1".equals(type.getTag()));
        pick(main, form.findViewById(R.id.StartDateTv), -1, 0, 0);
        pick(main, form.findViewById(R.id.endDateTv), 0, 23, 59);
        form.findViewById(R.id.reportSubmitBtn).performClick();

        ConsolidatedReportFragment report = AppHost.waitForScreen(main, ConsolidatedReportFragment.class);
        ListView list = rows(report.getView(), R.id.consolidatedReportLV);
        assertEquals(2, list.getChildCount());
        List<String> first = AppHost.texts(list.getChildAt(0));
        assertEquals(yesterday, first.get(0));
        assertTrue(first.toString(), first.containsAll(Arrays.asList("First ignition", "11:25:00", "Last ignition", "15:55:00")));
        assertEquals(today, AppHost.texts(list.getChildAt(1)).get(0));
    }

    @Test
    public void eachReportTypeOpensItsScreen() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        ReportFragment reports = tab(openTracking(main, 0), 3, ReportFragment.class);
        View form = reports.getView();
        form.findViewById(R.id.reportSubmitBtn).performClick();
        assertErrorDialog("Please enter valid input");
        pick(main, form.findViewById(R.id.StartDateTv), -1, 0, 0);
        pick(main, form.findViewById(R.id.endDateTv), 0, 23, 59);
        AdapterView<?> type = form.findViewById(R.id.reportTypeSpinner);

        select(type, 1, "2");
        form.findViewById(R.id.reportSubmitBtn).performClick();
        TripsReportSummaryListFragment tripDays = AppHost.waitForScreen(main, TripsReportSummaryListFragment.class);
        ListView days = rows(tripDays.getView(), R.id.tripsDetailLV);
        assertEquals(2, days.getChildCount());
        days.performItemClick(days.getChildAt(0), 0, 0);
        TripReportSignalsListFragment tripsOfDay = AppHost.waitForScreen(main, TripReportSignalsListFragment.class);
        assertEquals(2, rows(tripsOfDay.getView(), R.id.tripDataLV).getChildCount());
        main.onBackPressed();
        main.onBackPressed();

        reports = tab(AppHost.waitForScreen(main, CoreTrackingParentFragment.class), 3, ReportFragment.class);
        select(reports.getView().findViewById(R.id.reportTypeSpinner), 2, "3");
        reports.getView().findViewById(R.id.reportSubmitBtn).performClick();
        GeoFenceReportsFragment fences = AppHost.waitForScreen(main, GeoFenceReportsFragment.class);
        ExpandableListView fenceList = fences.getView().findViewById(R.id.geoFenceReportLV);
        AppHost.waitUntil(() -> fenceList.getChildCount() > 0);
        assertEquals("Geo-fence report", title(main));
        assertEquals(2, fenceList.getExpandableListAdapter().getGroupCount());
        assertEquals(Arrays.asList(yesterday, "Plate", "A 12345", "Vehicle", "Truck 1", "Fence", "Depot", "Type", "Exit",
                "Date", yesterday + " 11:33:00"), AppHost.texts(fenceList).subList(0, 11));
        main.onBackPressed();

        reports = tab(AppHost.waitForScreen(main, CoreTrackingParentFragment.class), 3, ReportFragment.class);
        select(reports.getView().findViewById(R.id.reportTypeSpinner), 3, "4");
        reports.getView().findViewById(R.id.reportSubmitBtn).performClick();
        OverSpeedReportsFragment speeding = AppHost.waitForScreen(main, OverSpeedReportsFragment.class);
        ExpandableListView speedList = speeding.getView().findViewById(R.id.overSpeedReportLV);
        AppHost.waitUntil(() -> speedList.getChildCount() > 0);
        assertEquals(2, speedList.getExpandableListAdapter().getGroupCount());
        assertTrue(speedList.isGroupExpanded(0));
        List<String> first = AppHost.texts(speedList);
        assertEquals(yesterday, first.get(0));
        assertTrue(first.toString(), first.containsAll(Arrays.asList("Start time", "11:41:00", "Maximum speed", "108")));
    }

    @Test
    public void languageChangeReloadsHistoryAndReportLabels() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        CoreTrackingParentFragment parent = openTracking(main, 0);
        CoreTrackingHistoryFragment history = tab(parent, 1, CoreTrackingHistoryFragment.class);
        ReportFragment reports = page(parent, ReportFragment.class);
        assertEquals("Submit", text(reports.getView(), R.id.reportSubmitBtn));
        history.getView().findViewById(R.id.submitBtn).performClick();
        AppHost.waitForScreen(main, HistoryMapFragment.class);

        // What the language screen stores on a change (J24), then back to the tabs.
        AlthurayaTrackingApplication.mPref.setLanguageID("2");
        AlthurayaTrackingApplication.mPref.setLanguageChange(true);
        main.onBackPressed();
        AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
        AppHost.waitUntil(() -> !AlthurayaTrackingApplication.mPref.isLanguageChange());
        assertEquals("\u0627\u0644\u064a\u0648\u0645", text(history.getView(), R.id.todayHistBtn));
        assertEquals("\u0625\u0631\u0633\u0627\u0644", text(reports.getView(), R.id.reportSubmitBtn));
        assertEquals("\u0645\u0646", text(reports.getView(), R.id.tvFromDateLabel));
    }

    /* Helpers */

    private static CoreTrackingParentFragment openTracking(MainActivity main, int row) {
        GridView grid = AppHost.waitForScreen(main, MainDashBoardFragment.class).getView().findViewById(R.id.dashboardGV);
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);
        ListView list = AppHost.waitForScreen(main, VehicleListFragment.class).getView().findViewById(R.id.vehicleListView);
        AppHost.waitUntil(() -> list.getChildCount() > row);
        list.performItemClick(list.getChildAt(row), row, row);
        return AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
    }

    /** Taps the tab and returns its page once it shows. */
    private static <T extends Fragment> T tab(CoreTrackingParentFragment parent, int index, Class<T> type) {
        ViewPager pager = parent.getView().findViewById(R.id.coreTrackVPager);
        AppHost.waitUntil(() -> pager.getAdapter() != null);
        ((SmartTabLayout) parent.getView().findViewById(R.id.viewPagerTab)).getTabAt(index).performClick();
        AppHost.waitUntil(() -> pager.getCurrentItem() == index && page(parent, type) != null && page(parent, type).isResumed());
        return page(parent, type);
    }

    private static <T extends Fragment> T page(CoreTrackingParentFragment parent, Class<T> type) {
        List<Fragment> pages = parent.getChildFragmentManager().getFragments();
        for (Fragment f : pages == null ? new ArrayList<Fragment>() : pages) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static GoogleMap map(Fragment screen) {
        AppHost.waitUntil(() -> screen.getChildFragmentManager().findFragmentById(R.id.mapContainer) != null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapContainer)).getMapAsync(m -> map[0] = m);
        AppHost.waitUntil(() -> map[0] != null);
        return map[0];
    }

    /** Taps a date field, answers the date picker (day offset from today) and then the time picker. */
    private static void pick(MainActivity main, View field, int dayOffset, int hour, int minute) {
        FragmentManager fm = main.getSupportFragmentManager();
        field.performClick();
        AppHost.waitUntil(() -> fm.findFragmentByTag("datepicker") != null && fm.findFragmentByTag("datepicker").getView() != null
                && fm.findFragmentByTag("timepicker") != null && fm.findFragmentByTag("timepicker").getView() != null);
        DatePickerDialog date = (DatePickerDialog) fm.findFragmentByTag("datepicker");
        LocalDate day = LocalDate.now().plusDays(dayOffset);
        date.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getView().findViewById(R.id.done).performClick();
        TimePickerDialog time = (TimePickerDialog) fm.findFragmentByTag("timepicker");
        ((RadialPickerLayout) time.getView().findViewById(R.id.time_picker)).setTime(hour, minute);
        time.getView().findViewById(R.id.done_button).performClick();
        AppHost.waitUntil(() -> fm.findFragmentByTag("datepicker") == null && fm.findFragmentByTag("timepicker") == null);
    }

    private static void assertErrorDialog(String message) {
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> !dialog.isShowing());
    }

    /** Picks a spinner item; the screen keeps the picked id as the spinner's tag. */
    private static void select(AdapterView<?> spinner, int position, String id) {
        spinner.setSelection(position);
        AppHost.waitUntil(() -> id.equals(spinner.getTag()));
    }

    private static ListView rows(View root, int id) {
        ListView list = root.findViewById(id);
        AppHost.waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private static List<String> infoPanel(HistoryMapFragment replay) {
        View v = replay.getView();
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.timeTv, R.id.speedTv, R.id.mileageTv, R.id.engineTv}) {
            out.add(((TextView) v.findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.actionBarTitle)).getText().toString();
    }
}
