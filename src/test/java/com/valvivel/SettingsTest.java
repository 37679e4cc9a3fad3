/*
 * Robolectric tests that log into a fresh backend as demo and open the side drawer's settings
 * rows: language, time zone, speed unit and alarms. They check each list's rows and ticked
 * choices, case-insensitive search and what a save sends. A save is expected to return to the
 * dashboard with a toast and to leave the same value in the backend's user and in preferences.
 * Other cases check that a language change relabels the toolbar, the drawer and core tracking's
 * tabs, and that a new speed unit reaches later vehicle data. The rest check that a refused or
 * failed save leaves the screen and the stored choice as they were.
 */
package com.valvivel;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.appBase.VehicleListFragment;
import com.valvivel.appFragments.coreTracking.CoreTrackingParentFragment;
import com.valvivel.appFragments.coreTracking.history.CoreTrackingHistoryFragment;
import com.valvivel.appFragments.coreTracking.reports.ReportFragment;
import com.valvivel.appFragments.settings.AlarmFragment;
import com.valvivel.appFragments.settings.LanguageFragment;
import com.valvivel.appFragments.settings.SpeedMeterFragment;
import com.valvivel.appFragments.settings.TimeZoneFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendData;
import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings from the side drawer: language, time zone, speed unit and alarms (issue 14).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private TrackingBackend backend;
    /**
     * The activity after login; every helper reads views from it, so it must stay the one on
     * screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
        main = AppHost.loginToDashboard("demo", "demo123", false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the drawer once the dashboard's settings labels have built it, taps the row, waits for its list. */
    private ListView openFromDrawer(int row, Class<? extends Fragment> screenClass, int listId) {
        RecyclerView nav = (RecyclerView) main.findViewById(R.id.navRecyclerView);
        // The drawer must hold all six rows and have laid out the wanted one first; clicking
        // earlier would find a null view holder.
        AppHost.waitUntil(() -> nav.getAdapter().getItemCount() == 6 && nav.findViewHolderForAdapterPosition(row) != null);
        // This top bar image opens the drawer before the row is tapped.
        main.findViewById(R.id.actonBarTopBackImgV).performClick();
        nav.findViewHolderForAdapterPosition(row).itemView.performClick();
        ListView list = (ListView) AppHost.waitForScreen(main, screenClass).getView().findViewById(listId);
        // Rows arrive after the screen appears, so the helper waits for a non-empty adapter before
        // returning the list.
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Name of each row shown, with "+" in front when its box is ticked. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row view afresh, assuming child 0 is the name and child 1 the checkbox;
            // it reads the adapter's rows, which follow any search filter.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            out.add((((CheckBox) row.getChildAt(1)).isChecked() ? "+" : "") + ((TextView) row.getChildAt(0)).getText());
        }
        return out;
    }

    /**
     * Types into whichever screen is current, so it only works while a settings screen is shown.
     */
    private void search(String text) {
        ((EditText) AppHost.screen(main).getView().findViewById(R.id.searchEdt)).setText(text);
    }

    /**
     * The first backend user is the demo login; it is read under the data lock.
     */
    private BackendData.User demo() {
        synchronized (backend.data()) {
            return backend.data().users.get(0);
        }
    }

    /**
     * Waits for the dashboard first, so the latest toast is the one the save showed.
     */
    private void closesWith(String toast) {
        AppHost.waitForScreen(main, MainDashBoardFragment.class);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageChangeRelabelsTheApp() {
        ListView list = openFromDrawer(0, LanguageFragment.class, R.id.languageLV);
        // English is ticked at the start.
        assertEquals(Arrays.asList("+English", "العربية"), rows(list));

        // Row 1 is the Arabic choice; tapping it saves at once and the toast comes back in Arabic.
        list.performItemClick(null, 1, 1);
        closesWith("تم تحديث الإعدادات");
        assertEquals("2", demo().languageID);
        assertEquals("2", AlthurayaTrackingApplication.mPref.getLanguageID());
        RecyclerView nav = (RecyclerView) main.findViewById(R.id.navRecyclerView);
        // Waits until the toolbar and drawer row 0 show Arabic labels, so the relabel reached
        // both.
        AppHost.waitUntil(() -> AppHost.texts(main.findViewById(R.id.toolbar)).contains("الرئيسية")
                && AppHost.texts(nav.findViewHolderForAdapterPosition(0).itemView).contains("اللغة"));

        // core tracking's History and Reports tabs take the new labels and the change is then spent
        GridView tiles = (GridView) AppHost.screen(main).getView().findViewById(R.id.dashboardGV);
        AppHost.waitUntil(() -> tiles.getAdapter() != null);
        // Tile 0 opens the vehicle list, and its first vehicle opens core tracking.
        tiles.performItemClick(null, 0, 0);
        ListView vehicles = (ListView) AppHost.waitForScreen(main, VehicleListFragment.class).getView().findViewById(R.id.vehicleListView);
        AppHost.waitUntil(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() > 0);
        vehicles.performItemClick(null, 0, 0);
        CoreTrackingParentFragment tabs = AppHost.waitForScreen(main, CoreTrackingParentFragment.class);
        // The language-change flag is cleared once core tracking has taken the new labels, so
        // waiting on it makes the tab labels ready to read.
        AppHost.waitUntil(() -> !AlthurayaTrackingApplication.mPref.isLanguageChange());
        List<String> submits = new ArrayList<>();
        for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
            if (tab instanceof CoreTrackingHistoryFragment || tab instanceof ReportFragment) {
                // Reports uses a different submit button id from History; both must read the same
                // Arabic label.
                int id = tab instanceof ReportFragment ? R.id.reportSubmitBtn : R.id.submitBtn;
                submits.add(((TextView) tab.getView().findViewById(id)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("إرسال", "إرسال"), submits);
    }

    @Test
    public void timeZoneIsSavedAndStored() {
        ListView list = openFromDrawer(1, TimeZoneFragment.class, R.id.timeZoneLV);
        // Displayed row 4 is the demo user's zone, ticked at the start.
        assertEquals("+(UTC+04:00) Abu Dhabi, Muscat", rows(list).get(4));

        // Row 3 is saved as id "110", in the backend and in preferences alike.
        list.performItemClick(null, 3, 3);
        closesWith("Settings updated");
        assertEquals("110", demo().timeZoneID);
        assertEquals("110", AlthurayaTrackingApplication.mPref.getTimeZoneId());
    }

    @Test
    public void speedUnitIsSavedAndUsedByLaterScreens() {
        ListView list = openFromDrawer(2, SpeedMeterFragment.class, R.id.speedMeterLV);
        assertEquals(Arrays.asList("+Km/h", "Mph"), rows(list));

        list.performItemClick(null, 1, 1);
        closesWith("Settings updated");
        assertEquals("2", demo().speedUnitID);
        assertEquals("2", AlthurayaTrackingApplication.mPref.getSpeedUnitId());

        GridView tiles = (GridView) AppHost.screen(main).getView().findViewById(R.id.dashboardGV);
        AppHost.waitUntil(() -> tiles.getAdapter() != null);
        // Resets the shared vehicle model so speedUnit starts null; the wait below then only
        // passes once the new fetch has filled it.
        UserVehiclesModel.getInstance().setModel(new UserVehiclesModel());
        tiles.performItemClick(null, 0, 0);
        AppHost.waitUntil(() -> UserVehiclesModel.getInstance().response.labels.speedUnit != null);
        assertEquals("mph", UserVehiclesModel.getInstance().response.labels.speedUnit);
    }

    @Test
    public void alarmsAreToggledAndSaved() {
        ListView list = openFromDrawer(3, AlarmFragment.class, R.id.alarmLV);
        // Over speed and Ignition off start ticked.
        assertEquals(Arrays.asList("+Over speed", "Ignition on", "+Ignition off", "Geo-fence", "Harsh braking", "Power cut"), rows(list));

        // Each tap flips a box: row 1 ticks Ignition on, row 0 unticks Over speed. Nothing is sent
        // until Save.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Over speed", "+Ignition on", "+Ignition off"), rows(list).subList(0, 3));
        main.findViewById(R.id.saveAlarmBtn).performClick();
        closesWith("Settings updated");
        // The two ticked alarms are sent as ids "2" and "3".
        assertEquals(Arrays.asList("2", "3"), demo().alarms);
    }

    @Test
    public void searchNarrowsEachListCaseInsensitively() {
        openFromDrawer(0, LanguageFragment.class, R.id.languageLV);
        // "ENG" matches English, so matching ignores case.
        search("ENG");
        assertEquals(Arrays.asList("+English"), rows((ListView) main.findViewById(R.id.languageLV)));
        main.onBackPressed();

        ListView zones = openFromDrawer(1, TimeZoneFragment.class, R.id.timeZoneLV);
        search("kuwait");
        assertEquals(Arrays.asList("(UTC+03:00) Kuwait, Riyadh"), rows((ListView) main.findViewById(R.id.timeZoneLV)));
        // "utc+0" keeps five of the six zones.
        search("utc+0");
        assertEquals(5, rows((ListView) main.findViewById(R.id.timeZoneLV)).size());
        // no match, or an empty box, shows the whole list again
        search("zzz");
        assertEquals(6, rows((ListView) main.findViewById(R.id.timeZoneLV)).size());
        search("");
        assertEquals(6, rows((ListView) main.findViewById(R.id.timeZoneLV)).size());
        main.onBackPressed();

        openFromDrawer(2, SpeedMeterFragment.class, R.id.speedMeterLV);
        search("mp");
        assertEquals(Arrays.asList("Mph"), rows((ListView) main.findViewById(R.id.speedMeterLV)));
        main.onBackPressed();

        openFromDrawer(3, AlarmFragment.class, R.id.alarmLV);
        search("IGN");
        assertEquals(Arrays.asList("Ignition on", "+Ignition off"), rows((ListView) main.findViewById(R.id.alarmLV)));
    }

    @Test
    public void alarmSaveSendsEveryTickedAlarmEvenWhileSearching() {
        openFromDrawer(3, AlarmFragment.class, R.id.alarmLV);
        // Search leaves only Ignition on, so position 0 of the filtered list is that row.
        search("ignition on");
        ((ListView) main.findViewById(R.id.alarmLV)).performItemClick(null, 0, 0);
        main.findViewById(R.id.saveAlarmBtn).performClick();
        closesWith("Settings updated");
        // The save still sends the hidden ticked rows: Over speed and Ignition off from before,
        // plus Ignition on, giving "1", "2", "3".
        assertEquals(Arrays.asList("1", "2", "3"), demo().alarms);

        // unticking all sends an empty list
        ListView list = openFromDrawer(3, AlarmFragment.class, R.id.alarmLV);
        // Reopening shows the three ticks just saved.
        assertEquals(Arrays.asList("+Over speed", "+Ignition on", "+Ignition off"), rows(list).subList(0, 3));
        // Untick the first three rows one by one.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, i, i);
        }
        main.findViewById(R.id.saveAlarmBtn).performClick();
        closesWith("Settings updated");
        assertEquals(new ArrayList<String>(), demo().alarms);
    }

    @Test
    public void alarmSaveWithoutTheListSendsNothing() {
        RecyclerView nav = (RecyclerView) main.findViewById(R.id.navRecyclerView);
        // Waits for the drawer before breaking the URL, since building the drawer itself needs the
        // backend.
        AppHost.waitUntil(() -> nav.getAdapter().getItemCount() == 6 && nav.findViewHolderForAdapterPosition(3) != null);
        // the alarm list cannot be fetched
        AlthurayaTrackingApplication.mPref.setBaseUrl("http://127.0.0.1:1/");
        main.findViewById(R.id.actonBarTopBackImgV).performClick();
        nav.findViewHolderForAdapterPosition(3).itemView.performClick();
        AppHost.waitForScreen(main, AlarmFragment.class);
        // With no list loaded, Save sends nothing and the alarm screen stays.
        main.findViewById(R.id.saveAlarmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmFragment.class, AppHost.screen(main).getClass());
        // The backend keeps the demo user's starting alarms.
        assertEquals(Arrays.asList("1", "3"), demo().alarms);
    }

    @Test
    public void refusedSaveKeepsTheScreenAndTheStoredChoice() {
        ListView list = openFromDrawer(1, TimeZoneFragment.class, R.id.timeZoneLV);
        synchronized (backend.data()) {
            // The backend forgets zone 3 before it is tapped, so saving that choice is refused.
            backend.data().timeZones.remove(3);
        }
        list.performItemClick(null, 3, 3);
        // The save goes over the network, so the test waits for the refusal toast.
        AppHost.waitUntil(() -> "Invalid setting value".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(TimeZoneFragment.class, AppHost.screen(main).getClass());
        // Both sides keep the earlier zone id "232".
        assertEquals("232", AlthurayaTrackingApplication.mPref.getTimeZoneId());
        assertEquals("232", demo().timeZoneID);
    }
}
