/*
 * Robolectric tests that drive the app's alerts screens against a local tracking backend and
 * compare what the lists show with the alerts that backend holds. Each test logs in through
 * AppHost and opens the alerts pager either from a vehicle's core-tracking tabs or from the
 * drawer. It then acts on the real views: tabs, list rows, search, pull-to-refresh, long-press
 * multi-select and back. Backend data is edited and read inside synchronized blocks on
 * backend.data(), because the backend serves the app's requests while the test runs. The alerts
 * helper sorts the backend's alerts into list order, so expected and shown id lists compare
 * directly, and waits go through AppHost because loads finish asynchronously.
 */
package com.valvivel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appDataModels.AllAlertsModel;
import com.valvivel.appDataModels.ReadAlertsModel;
import com.valvivel.appDataModels.UnreadAlertsModel;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.appBase.VehicleListFragment;
import com.valvivel.appFragments.coreTracking.CoreTrackingParentFragment;
import com.valvivel.appFragments.coreTracking.alerts.AlertsPagerFragment;
import com.valvivel.appUtils.AppDataUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import backend.BackendData;
import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Issue 10: the alerts pager (All, Unread, Read) for one vehicle from core tracking and for all
 * vehicles from the drawer, with paging, refresh, search, multi-select delete / mark read and back.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private TrackingBackend backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Paired with stop in tearDown, so one backend runs for each test.
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void vehicleAlertsTabShowsThatVehiclesAlerts() {
        CoreTrackingParentFragment core = openVehicleAlertsTab();
        // The vehicle's alerts pager is a child fragment of the core-tracking screen, found here
        // by type rather than by tag.
        AlertsPagerFragment pager = (AlertsPagerFragment) core.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AlertsPagerFragment).findFirst().get();
        ListView all = list(tab(pager, 0));

        // The tracker of the vehicle picked in openVehicleAlertsTab, read from the app's shared
        // state.
        String tracker = AppDataUtil.getInstance().getTrackerId();
        List<BackendData.Alert> mine = alerts(a -> a.tracker.equals(tracker));
        // The Unread tab's badge must equal this vehicle's unread count, not the account's.
        assertEquals(String.valueOf(mine.stream().filter(a -> !a.read).count()), badge(pager));
        assertEquals(mine.size(), rows(all));
        for (int i = 0; i < rows(all); i++) {
            assertEquals(tracker, ((AllAlertsModel.Alert) all.getItemAtPosition(i)).trackerID);
        }
        View row = all.getChildAt(0);
        AllAlertsModel.Alert first = (AllAlertsModel.Alert) all.getItemAtPosition(0);
        assertEquals(first.alarmName, text(row, R.id.alertTitleTv));
        assertEquals(first.text, text(row, R.id.alertDescriptionTv));
        // Only the shape yyyy-MM-dd HH:mm:ss is checked, not the date itself.
        assertTrue(text(row, R.id.alertDateTv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The search box is offered only in the all-vehicles pager.
        assertEquals(View.GONE, tab(pager, 0).getView().findViewById(R.id.llSearchBox).getVisibility());
    }

    @Test
    public void drawerAlertsListAllVehiclesAndSearchNarrows() {
        synchronized (backend.data()) {
            // The van is renamed before the screen opens, so a search for the name "R&D" must
            // reach the backend with its ampersand intact to match.
            BackendData.find(backend.data().vehicles, "1002").name = "R&D van";
        }
        AlertsPagerFragment pager = openFromDrawer();
        assertEquals("Alerts", ((TextView) main.findViewById(R.id.actionBarTitle)).getText().toString());
        assertEquals(String.valueOf(alerts(a -> !a.read).size()), badge(pager));
        ListView all = list(tab(pager, 0));
        // The first page holds 20 rows, while the backend holds more.
        assertEquals(20, rows(all));
        assertEquals(View.VISIBLE, tab(pager, 0).getView().findViewById(R.id.llSearchBox).getVisibility());

        View tabView = tab(pager, 0).getView();
        ((TextView) tabView.findViewById(R.id.searchEdt)).setText("R&D");
        tabView.findViewById(R.id.searchBtn).performClick();
        List<BackendData.Alert> van = alerts(a -> a.tracker.equals("1002"));
        // Waits until the list has narrowed to the van's count, then checks the exact ids and
        // their order.
        AppHost.waitUntil(() -> rows(list(tab(pager, 0))) == van.size());
        assertEquals(ids(van), shownIds(list(tab(pager, 0))));
    }

    @Test
    public void unreadBadgeIsCappedAbove999() {
        synchronized (backend.data()) {
            // 1000 extra unread alerts for the same account push the unread count well past 999.
            for (int i = 0; i < 1000; i++) {
                BackendData.Alert a = new BackendData.Alert();
                a.id = "7" + i;
                a.user = "15";
                a.tracker = "1003";
                a.alarm = "2";
                a.t = "06:00:00";
                a.d = -3;
                backend.data().alerts.add(a);
            }
        }
        // Any count above 999 is shown as "999+".
        assertEquals("999+", badge(openFromDrawer()));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextRowsAndPullDownReloads() throws Exception {
        AlertsPagerFragment pager = openFromDrawer();
        ListView all = list(tab(pager, 0));
        List<BackendData.Alert> every = alerts(a -> true);
        // The first page is exactly the first 20 of the expected order.
        assertEquals(ids(every).subList(0, 20), shownIds(all));

        // an alert that comes in meanwhile pushes the first page's last row onto the next page
        synchronized (backend.data()) {
            // A Gson round trip copies the current newest alert, so the copy differs only in id
            // and time; 23:59:59 on the same day sorts it ahead of every other alert.
            BackendData.Alert newest = new Gson().fromJson(new Gson().toJson(BackendData.find(backend.data().alerts, every.get(0).id)), BackendData.Alert.class);
            newest.id = "9999";
            newest.t = "23:59:59";
            backend.data().alerts.add(newest);
        }
        // load-more asks from size-1: the next page follows on with no repeat and no gap
        all.setSelection(all.getCount() - 1);
        // The new alert is not put at the top, so the full list must equal every, the backend's
        // alerts as they were before it arrived.
        AppHost.waitUntil(() -> rows(all) == every.size());
        assertEquals(ids(every), shownIds(all));

        // pull-down reloads from record 0 what the backend now holds
        synchronized (backend.data()) {
            // Removing the old newest and the added one means a fresh reload must start with
            // every.get(1).
            backend.data().alerts.removeIf(a -> a.id.equals(every.get(0).id) || a.id.equals("9999"));
        }
        all.setSelection(0);
        // The refresh layout only starts a pull while the list is at its top.
        AppHost.waitUntil(() -> all.getFirstVisiblePosition() == 0);
        pullDown(tab(pager, 0).getView().findViewById(R.id.refreshLayout));
        // The reload replaces the rows: 20 of them again, led by what is now the newest alert.
        AppHost.waitUntil(() -> rows(list(tab(pager, 0))) == 20 && shownIds(list(tab(pager, 0))).get(0).equals(every.get(1).id));
    }

    @Test
    public void aFailedSearchKeepsEachTabsRows() {
        AlertsPagerFragment pager = openFromDrawer();
        SmartTabLayout tabs = (SmartTabLayout) pager.getView().findViewById(R.id.viewPagerTab);
        BackendData.User demo = BackendData.find(backend.data().users, "15");
        // The same failed search is tried on each of the three tabs in turn.
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).performClick();
            ListView list = list(tab(pager, i));
            if (i < 2) {
                list(tab(pager, i + 1));   // the next tab's own first load is over too
            }
            List<String> shown = shownIds(list);
            // The account is gone on the server for a while: the search answers "Unknown user".
            synchronized (backend.data()) {
                // With the account removed, the search fails with the backend's "Unknown user"
                // message shown as a toast.
                backend.data().users.remove(demo);
            }
            ShadowToast.reset();
            tab(pager, i).getView().findViewById(R.id.searchBtn).performClick();
            AppHost.waitUntil(() -> "Unknown user".equals(ShadowToast.getTextOfLatestToast()));
            // The failure must leave the rows exactly as they were.
            assertEquals(shown, shownIds(list));
            synchronized (backend.data()) {
                // The account is restored before the next tab, so that tab's own loads still
                // succeed.
                backend.data().users.add(demo);
            }
        }
    }

    @Test
    public void multiSelectDeleteSendsTheTickedIdsAfterConfirmation() {
        AlertsPagerFragment pager = openFromDrawer();
        Fragment allTab = tab(pager, 0);
        ListView all = list(allTab);
        View bar = allTab.getView().findViewById(R.id.llBottomBtn);
        assertEquals(View.GONE, bar.getVisibility());
        // A long press on the first row starts multi-select, which shows the bottom bar and the
        // row check boxes.
        all.getOnItemLongClickListener().onItemLongClick(all, all.getChildAt(0), 0, 0);
        AppHost.waitUntil(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, all.getChildAt(0).findViewById(R.id.alertChkBox).getVisibility());
        // The All tab offers delete but no mark-read button.
        assertEquals(View.GONE, allTab.getView().findViewById(R.id.btnRead).getVisibility());

        // nothing ticked: no confirmation
        Dialog shown = ShadowDialog.getLatestDialog();
        allTab.getView().findViewById(R.id.btnDelete).performClick();
        assertSame(shown, ShadowDialog.getLatestDialog());

        // The ids are taken before ticking, because the list is rebuilt after the delete.
        List<String> ticked = Arrays.asList(shownIds(all).get(0), shownIds(all).get(1));
        all.performItemClick(all.getChildAt(0), 0, 0);
        all.performItemClick(all.getChildAt(1), 1, 1);
        // Waits until the second tick shows before pressing delete.
        AppHost.waitUntil(() -> ((android.widget.CheckBox) all.getChildAt(1).findViewById(R.id.alertChkBox)).isChecked());
        allTab.getView().findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AllAlertsModel.getInstance().response.labels.sureMsg, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No keeps everything: the backend still holds all 26 alerts, and multi-select stays on.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitUntil(() -> !dialog.isShowing());
        assertEquals(26, alerts(a -> true).size());
        assertEquals(View.VISIBLE, bar.getVisibility());

        allTab.getView().findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes removes exactly the two ticked alerts: 26 - 2 = 24.
        AppHost.waitUntil(() -> alerts(a -> true).size() == 24);
        assertTrue(alerts(a -> ticked.contains(a.id)).isEmpty());
        AppHost.waitUntil(() -> !shownIds(list(tab(pager, 0))).contains(ticked.get(0)));
        // After the delete, the reloaded page is the first 20 of what is left, and multi-select
        // has ended.
        assertEquals(ids(alerts(a -> true)).subList(0, 20), shownIds(list(tab(pager, 0))));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void unreadTabMarksTheTickedAlertsRead() {
        AlertsPagerFragment pager = openFromDrawer();
        SmartTabLayout tabs = (SmartTabLayout) pager.getView().findViewById(R.id.viewPagerTab);
        // Opens the Unread tab.
        tabs.getTabAt(1).performClick();
        Fragment unreadTab = tab(pager, 1);
        ListView unread = list(unreadTab);
        List<BackendData.Alert> before = alerts(a -> !a.read);
        // The Unread tab lists every unread alert in the same order.
        assertEquals(ids(before), shownIds(unread));

        unread.getOnItemLongClickListener().onItemLongClick(unread, unread.getChildAt(0), 0, 0);
        AppHost.waitUntil(() -> unreadTab.getView().findViewById(R.id.btnRead).getVisibility() == View.VISIBLE);
        unread.performItemClick(unread.getChildAt(0), 0, 0);
        unread.performItemClick(unread.getChildAt(1), 1, 1);
        // Taken after the taps; ticking does not reorder the rows.
        List<String> ticked = shownIds(unread).subList(0, 2);
        unreadTab.getView().findViewById(R.id.btnRead).performClick();
        // Marking read lowers the backend's unread count by the two ticked alerts.
        AppHost.waitUntil(() -> alerts(a -> !a.read).size() == before.size() - 2);
        assertTrue(alerts(a -> ticked.contains(a.id)).stream().allMatch(a -> a.read));
        AppHost.waitUntil(() -> rows(list(tab(pager, 1))) == before.size() - 2);
        // The reloaded Unread tab shows only what is still unread.
        assertEquals(ids(alerts(a -> !a.read)), shownIds(list(tab(pager, 1))));
        assertEquals(View.GONE, unreadTab.getView().findViewById(R.id.llBottomBtn).getVisibility());
    }

    @Test
    public void backLeavesMultiSelectBeforeLeavingTheScreen() {
        AlertsPagerFragment pager = openFromDrawer();
        SmartTabLayout tabs = (SmartTabLayout) pager.getView().findViewById(R.id.viewPagerTab);
        tabs.getTabAt(1).performClick();
        Fragment unreadTab = tab(pager, 1);
        ListView unread = list(unreadTab);
        unread.getOnItemLongClickListener().onItemLongClick(unread, unread.getChildAt(0), 0, 0);
        unread.performItemClick(unread.getChildAt(0), 0, 0);
        View bar = unreadTab.getView().findViewById(R.id.llBottomBtn);
        AppHost.waitUntil(() -> bar.getVisibility() == View.VISIBLE);

        // The first back only ends multi-select on the same screen: bar and check boxes hidden,
        // selection flags cleared.
        main.onBackPressed();
        AppHost.waitUntil(() -> bar.getVisibility() == View.GONE);
        assertSame(pager, AppHost.screen(main));
        assertEquals(View.GONE, unread.getChildAt(0).findViewById(R.id.alertChkBox).getVisibility());
        assertFalse(((UnreadAlertsModel.Alert) unread.getItemAtPosition(0)).isSelected);

        // The second back leaves the alerts screen for the dashboard.
        main.onBackPressed();
        AppHost.waitForScreen(main, MainDashBoardFragment.class);
    }

    @Test
    public void vehicleAlertsTabStaysPerVehicleAfterTheDrawersAlerts() throws Exception {
        for (int i = 0; i < 8; i++) {   // Truck 1 gets more than one page
            BackendData.Alert a = new BackendData.Alert();
            // Ids 700 to 707 with times 06:00:00 to 06:00:07 give each added alert its own place
            // in the sort.
            a.id = "70" + i; a.user = "15"; a.tracker = "1001"; a.alarm = "2"; a.t = "06:00:0" + i; a.d = -3;
            synchronized (backend.data()) { backend.data().alerts.add(a); }
        }
        openVehicleAlertsTab();
        // drawer (swiped open) -> Alerts of all vehicles -> Back: the vehicle's pager shows its All tab again
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(android.view.Gravity.LEFT);
        RecyclerView nav = (RecyclerView) main.findViewById(R.id.navRecyclerView);
        // Drawer item 4 leads to the alerts pager; the wait lasts until its row is bound.
        AppHost.waitUntil(() -> nav.findViewHolderForAdapterPosition(4) != null);
        nav.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals(View.VISIBLE, tab(AppHost.waitForScreen(main, AlertsPagerFragment.class), 0).getView().findViewById(R.id.llSearchBox).getVisibility());
        main.onBackPressed();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
        // fragments it adds; position 2 of the core-tracking pager is the Alerts tab.
        AlertsPagerFragment vehiclePager = (AlertsPagerFragment) AppHost.waitForScreen(main, CoreTrackingParentFragment.class)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.coreTrackVPager + ":2");
        tab(vehiclePager, 0);   // its own load is back; it shows its earlier tabs again; then refresh and load-more
        Fragment allTab = vehiclePager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.alertPager + ":0");
        ListView all = list(allTab);
        List<String> mine = ids(alerts(a -> a.tracker.equals("1001")));
        // The per-vehicle pager still has no search box.
        assertEquals(View.GONE, allTab.getView().findViewById(R.id.llSearchBox).getVisibility());
        assertEquals(mine.subList(0, 20), shownIds(all));
        // The refresh must keep this vehicle's first 20 alerts and must not switch to all
        // vehicles.
        pullDown(allTab.getView().findViewById(R.id.refreshLayout));
        AppHost.waitUntil(() -> !((SwipeRefreshLayout) allTab.getView().findViewById(R.id.refreshLayout)).isRefreshing());
        assertEquals(mine.subList(0, 20), shownIds(all));
        // Selecting past the last row scrolls to the end and starts load-more.
        all.setSelection(rows(all));
        AppHost.waitUntil(() -> rows(all) == mine.size());
        // After load-more, every one of this vehicle's alerts is shown, in order.
        assertEquals(mine, shownIds(all));
    }

    // ---- helpers ----

    /** Logs in, picks the first vehicle of the core-tracking tile and opens its Alerts tab. */
    private CoreTrackingParentFragment openVehicleAlertsTab() {
        main = AppHost.loginToDashboard("demo", "demo123", false);
        GridView grid = (GridView) AppHost.screen(main).getView().findViewById(R.id.dashboardGV);
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The first grid tile leads to the vehicle list.
        grid.performItemClick(null, 0, 0);
        ListView vehicles = (ListView) AppHost.waitForScreen(main, VehicleListFragment.class).getView().findViewById(R.id.vehicleListView);
        AppHost.waitUntil(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() > 0);
        vehicles.performItemClick(null, 0, 0);
        CoreTrackingParentFragment core = AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
        SmartTabLayout coreTabs = (SmartTabLayout) core.getView().findViewById(R.id.viewPagerTab);
        // Waits until the core-tracking tab strip has a third tab; position 2 is Alerts.
        AppHost.waitUntil(() -> coreTabs.getTabAt(2) != null);
        coreTabs.getTabAt(2).performClick();
        return core;
    }

    private AlertsPagerFragment openFromDrawer() {
        main = AppHost.loginToDashboard("demo", "demo123", false);
        // The action bar's top-left image opens the drawer.
        main.findViewById(R.id.actonBarTopBackImgV).performClick();
        RecyclerView nav = (RecyclerView) main.findViewById(R.id.navRecyclerView);
        AppHost.waitUntil(() -> nav.findViewHolderForAdapterPosition(4) != null);
        nav.findViewHolderForAdapterPosition(4).itemView.performClick();
        AlertsPagerFragment pager = AppHost.waitForScreen(main, AlertsPagerFragment.class);
        // Returns only after the All tab's first load has built its adapter.
        list(tab(pager, 0));
        return pager;
    }

    /**
     * Waits for the pager's adapter and asks it for the fragment at that position; list then waits
     * for that fragment's view.
     */
    private static Fragment tab(AlertsPagerFragment pager, int position) {
        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.alertPager);
        AppHost.waitUntil(() -> viewPager.getAdapter() != null);
        return ((FragmentPagerAdapter) viewPager.getAdapter()).getItem(position);
    }

    /** The tab's list once its first load has built the adapter. */
    private static ListView list(Fragment tab) {
        AppHost.waitUntil(() -> tab.getView() != null && ((ListView) tab.getView().findViewById(R.id.allAlertLv)).getAdapter() != null);
        return (ListView) tab.getView().findViewById(R.id.allAlertLv);
    }

    private static int rows(ListView list) {
        // Footer views are not alerts, so they are left out of the count.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static List<String> shownIds(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            Object a = list.getItemAtPosition(i);
            // Each tab holds its own model's Alert type; anything that is not an All or Read alert
            // is cast as Unread.
            ids.add(a instanceof AllAlertsModel.Alert ? ((AllAlertsModel.Alert) a).alertID
                    : a instanceof ReadAlertsModel.Alert ? ((ReadAlertsModel.Alert) a).alertID : ((UnreadAlertsModel.Alert) a).alertID);
        }
        return ids;
    }

    private static String badge(AlertsPagerFragment pager) {
        SmartTabLayout tabs = (SmartTabLayout) pager.getView().findViewById(R.id.viewPagerTab);
        TextView badge = (TextView) tabs.getTabAt(1).findViewById(R.id.customBadgeText);
        // A hidden badge reads as an empty string.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** demo's alerts the backend holds, newest first (its list order). */
    private List<BackendData.Alert> alerts(java.util.function.Predicate<BackendData.Alert> filter) {
        synchronized (backend.data()) {
            // Keeps the test account's alerts. Later day (larger d) comes first, then later time,
            // then the larger id string; for example, two alerts on day -3 at 06:00:00 come out
            // with "71" before "70".
            return backend.data().alerts.stream().filter(a -> a.user.equals("15") && filter.test(a))
                    .sorted((a, b) -> a.d != b.d ? b.d - a.d : b.t.compareTo(a.t) != 0 ? b.t.compareTo(a.t) : b.id.compareTo(a.id))
                    .collect(Collectors.toList());
        }
    }

    private static List<String> ids(List<BackendData.Alert> alerts) {
        return alerts.stream().map(a -> a.id).collect(Collectors.toList());
    }

    /**
     * A finger drags the list down from its top and lets go; the spinner starts, and the library's
     * settle animation, which ends only on drawn frames, hands over to the refresh listener.
     */
    static void pullDown(View view) throws Exception {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view;
        long t = SystemClock.uptimeMillis();
        // Down at y 10, a drag through 60 to 400, then lift at 400: a 390 px pull, which the
        // assert below requires to start a refresh.
        float[] ys = {10, 60, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // All four events share one down time and are 20 ms apart, so they form a single
            // gesture.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], refreshLayout.getWidth() / 2f, ys[i], 0);
            refreshLayout.dispatchTouchEvent(e);
            e.recycle();
        }
        assertTrue(refreshLayout.isRefreshing());
        // The registered listener is read from the layout's private mListener field and called at
        // once, instead of waiting for the hand-over described above.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
    }
}
