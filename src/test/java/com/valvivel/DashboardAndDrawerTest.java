/*
 * Each test starts its own TrackingBackend, logs in to the dashboard through AppHost and then
 * drives MainActivity's views: the dashboard grid, the toolbar's left button, the drawer's rows
 * and back presses. It checks which fragment is shown, the back-stack depth, stored preferences
 * and the backend's device records. pickDrawerRow goes through openDrawer, which first waits for
 * the dashboard to unlock the drawer. Every wait on the drawer starts with frame, which advances
 * the main looper by 16 ms and draws the window so the drawer's slide can move on.
 */
package com.valvivel;

import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appFragments.appBase.AppBranchesFragment;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.appBase.VehicleListFragment;
import com.valvivel.appFragments.coreTracking.alerts.AlertsPagerFragment;
import com.valvivel.appFragments.geoFence.GeoFenceFragment;
import com.valvivel.appFragments.maintenance.MaintenanceFragment;
import com.valvivel.appFragments.monitorVehicle.MonitorVehicleParentFragment;
import com.valvivel.appFragments.pointOfInterest.POIListFragment;
import com.valvivel.appFragments.settings.AlarmFragment;
import com.valvivel.appFragments.settings.LanguageFragment;
import com.valvivel.appFragments.settings.SpeedMeterFragment;
import com.valvivel.appFragments.settings.TimeZoneFragment;
import com.valvivel.appUtils.userDataUtil.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard and the host around every screen: tiles and badges, toolbar and drawer routing,
 * back presses and sign-out, driven through the screens against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardAndDrawerTest {

    /**
     * Set up fresh for each test and stopped after it; its data object is also the lock held while
     * reading its records.
     */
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
    public void dashboardShowsItsLabelsAndTheStoredBadges() {
        // Stored before login so the dashboard reads them when it builds its tiles.
        AlthurayaTrackingApplication.mPref.setTaskBadgesCount("2");
        AlthurayaTrackingApplication.mPref.setGeoFenceBadgesCount("5");
        AlthurayaTrackingApplication.mPref.setAlertBadgesCount("7");
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        GridView grid = dashboardGrid(main);
        assertEquals("Dashboard", AppHost.texts(main.findViewById(R.id.toolbar)).get(0));
        assertEquals("www.example.com", AppHost.texts(main.findViewById(R.id.bottomWebViewTv)).get(0));
        // Expected texts per tile, in adapter position order; only tiles 2 and 5 start with a
        // count, so the alert count 7 appears on none of the six tiles.
        List<List<String>> tiles = Arrays.asList(Arrays.asList("Core tracking", "Live position"),
                Arrays.asList("Monitor vehicles", "All vehicles on a map"), Arrays.asList("2", "Maintenance", "Tasks and reminders"),
                Arrays.asList("Points of interest", "Your places"), Arrays.asList("Follow up", "Navigate to a vehicle"),
                Arrays.asList("5", "Geo-fencing", "Fence events"));
        for (int i = 0; i < tiles.size(); i++) {
            // A null convertView makes the adapter build a new row for each position.
            assertEquals(tiles.get(i), AppHost.texts(grid.getAdapter().getView(i, null, grid)));
        }

        // Position 2 is Maintenance; opening it must clear its stored badge to an empty string.
        grid.performItemClick(null, 2, 2);
        AppHost.waitForScreen(main, MaintenanceFragment.class);
        assertEquals("", AlthurayaTrackingApplication.mPref.getTaskBadgesCount());
        main.onBackPressed();
        // dashboardGrid is called again so that the wait for the dashboard and its six tiles runs
        // again after the back press.
        dashboardGrid(main).performItemClick(null, 5, 5);
        AppHost.waitForScreen(main, GeoFenceFragment.class);
        assertEquals("", AlthurayaTrackingApplication.mPref.getGeoFenceBadgesCount());
    }

    @Test
    public void eachDashboardTileOpensItsModuleAndBackReturns() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        // Listed in tile position order; positions 0 and 4 both open VehicleListFragment.
        List<Class<? extends Fragment>> modules = Arrays.asList(VehicleListFragment.class, MonitorVehicleParentFragment.class,
                MaintenanceFragment.class, POIListFragment.class, VehicleListFragment.class, GeoFenceFragment.class);
        for (int i = 0; i < modules.size(); i++) {
            GridView grid = dashboardGrid(main);
            grid.performItemClick(null, i, i);
            Fragment module = AppHost.waitForScreen(main, modules.get(i));
            if (module instanceof VehicleListFragment) {
                // core tracking (0) and follow-up (4) share the vehicle list, told apart by its one flag
                assertEquals(i == 0, module.getArguments().getBoolean(module.getArguments().keySet().iterator().next()));
            }
            // Each module sits as exactly one back-stack entry over the dashboard, so one back
            // press returns.
            assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
            main.onBackPressed();
            AppHost.waitForScreen(main, MainDashBoardFragment.class);
            // On the dashboard the toolbar's top-right image must be hidden again after every
            // module.
            assertEquals(View.GONE, main.findViewById(R.id.actonBarTopRightImgV).getVisibility());
        }
    }

    @Test
    public void drawerRowsOpenTheirScreensAndTheBackArrowReturns() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        // One ImageView serves as the drawer button on the dashboard and as the back arrow on
        // other screens, told apart by its drawable's resource id.
        ImageView navButton = (ImageView) main.findViewById(R.id.actonBarTopBackImgV);
        List<Class<? extends Fragment>> screens = Arrays.asList(LanguageFragment.class, TimeZoneFragment.class,
                SpeedMeterFragment.class, AlarmFragment.class, AlertsPagerFragment.class);
        for (int i = 0; i < screens.size(); i++) {
            // Row i opens screens[i]; row 5, Sign out, is left to its own test.
            assertEquals(Arrays.asList("Language", "Time zone", "Speed unit", "Alarms", "Alerts", "Sign out"),
                    AppHost.texts(openDrawer(main)));
            pickDrawerRow(main, i);
            AppHost.waitForScreen(main, screens.get(i));
            assertEquals(R.drawable.back_arrow, shadowOf(navButton.getDrawable()).getCreatedFromResId());
            navButton.performClick();
            AppHost.waitForScreen(main, MainDashBoardFragment.class);
            assertEquals(R.drawable.side_drawer, shadowOf(navButton.getDrawable()).getCreatedFromResId());
        }
        // the drawer's Alerts are those of all vehicles
        assertTrue(AlthurayaTrackingApplication.mPref.getAlertFromDashboard());
    }

    @Test
    public void signOutCallsLogoutClearsTheSessionAndReturnsToTheBranches() {
        // Logged in with the third argument true, while the other tests pass false; after sign-out
        // the remember-login preference must read false.
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", true);
        String record = UserSession.getInstance().getGcmRecordID();
        // The backend's data is read under its own lock, since the backend works on its own
        // threads.
        synchronized (backend.data()) {
            assertTrue(backend.data().devices.stream().anyMatch(d -> d.id.equals(record)));
        }
        // Row 5 is Sign out.
        pickDrawerRow(main, 5);
        AppHost.waitForScreen(main, AppBranchesFragment.class);
        // The device record's removal is awaited separately, since it can finish after the
        // branches screen already shows.
        AppHost.waitUntil(() -> {
            synchronized (backend.data()) {
                return backend.data().devices.stream().noneMatch(d -> d.id.equals(record));
            }
        });
        assertNull(UserSession.getInstance().getUserID());
        assertFalse(AlthurayaTrackingApplication.mPref.isRememberLogin());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // On the branches screen the drawer is locked closed again.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer(main).getDrawerLockMode(Gravity.LEFT));
        // A fresh launch after sign-out must also open on the branches screen.
        AppHost.waitForScreen(AppHost.launch(), AppBranchesFragment.class);
    }

    @Test
    public void backClosesTheDrawerFirstAndAsksTheShownScreen() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", false);
        pickDrawerRow(main, 4);
        View page = AppHost.waitForScreen(main, AlertsPagerFragment.class).getView();
        // Waits until the alerts list has drawn its first row and that row has a check box.
        AppHost.waitUntil(() -> frame(main) && alertCheck(page) != null);
        ListView list = (ListView) page.findViewById(R.id.allAlertLv);
        // Calling the long-click listener on row 0 puts the list into selection, which shows the
        // check boxes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppHost.waitUntil(() -> frame(main) && alertCheck(page).getVisibility() == View.VISIBLE);

        // the screen's own listener is asked first: it leaves the selection and stays
        main.onBackPressed();
        AppHost.waitUntil(() -> frame(main) && alertCheck(page).getVisibility() == View.GONE);
        assertTrue(AppHost.screen(main) instanceof AlertsPagerFragment);
        main.onBackPressed();
        AppHost.waitForScreen(main, MainDashBoardFragment.class);

        // an open drawer closes first and the screen stays
        openDrawer(main);
        main.onBackPressed();
        // Both checks must be false, so the slide has fully finished and has not merely started
        // closing.
        AppHost.waitUntil(() -> frame(main) && !drawer(main).isDrawerOpen(Gravity.LEFT) && !drawer(main).isDrawerVisible(Gravity.LEFT));
        assertTrue(AppHost.screen(main) instanceof MainDashBoardFragment);
        // Back only closed the drawer and did not finish the activity.
        assertFalse(main.isFinishing());
    }

    /**
     * Returns null while the list is missing or empty, so wait conditions can test for null before
     * reading visibility.
     */
    private static View alertCheck(View alertsPage) {
        ListView list = (ListView) alertsPage.findViewById(R.id.allAlertLv);
        return list == null || list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(R.id.alertChkBox);
    }

    private static GridView dashboardGrid(MainActivity main) {
        GridView grid = (GridView) AppHost.waitForScreen(main, MainDashBoardFragment.class).getView().findViewById(R.id.dashboardGV);
        // The dashboard has six tiles; waits until the adapter is set and holds all six.
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        return grid;
    }

    /** Opens the drawer with the toolbar's left button once the dashboard unlocked it; returns its rows. */
    private static RecyclerView openDrawer(MainActivity main) {
        // The drawer stays locked until the dashboard unlocks it; a click before that would not
        // open it.
        AppHost.waitUntil(() -> drawer(main).getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED);
        main.findViewById(R.id.actonBarTopBackImgV).performClick();
        AppHost.waitUntil(() -> frame(main) && drawer(main).isDrawerOpen(Gravity.LEFT));
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.navRecyclerView);
        // Six rows, five screens plus Sign out; the RecyclerView lays them out only as frames run.
        AppHost.waitUntil(() -> frame(main) && rows.getChildCount() == 6);
        return rows;
    }

    /** Taps a drawer row and lets the drawer slide shut. */
    private static void pickDrawerRow(MainActivity main, int row) {
        // getChildAt(row) finds the row because openDrawer has waited until all six rows are laid
        // out.
        openDrawer(main).getChildAt(row).performClick();
        AppHost.waitUntil(() -> frame(main) && !drawer(main).isDrawerOpen(Gravity.LEFT) && !drawer(main).isDrawerVisible(Gravity.LEFT));
    }

    private static DrawerLayout drawer(MainActivity main) {
        return (DrawerLayout) main.findViewById(R.id.drawerLayout);
    }

    /**
     * One frame as the screen would run it: the clock moves on and the window draws, which is what
     * moves the drawer's slide along.
     */
    private static boolean frame(MainActivity main) {
        // 16 ms is about one frame at 60 frames per second; drawing onto a bare Canvas is enough
        // to advance the drawer's animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        main.getWindow().getDecorView().draw(new Canvas());
        // Always true, so it can stand first in an && wait condition and run once per check.
        return true;
    }
}
