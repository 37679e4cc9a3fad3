/*
 * Drives the maintenance screens in Robolectric against a backend started fresh for each test.
 * Each test logs in through AppHost, taps dashboard position 2, and then works the notification
 * list, the task list, the task form and its dialogs the way a user would. The tests check both
 * what the screens show and what the backend stored, reading backend.data() under its own lock.
 * The helpers at the bottom fill the form's pickers: the vehicle dialog fragment, the
 * single-choice AlertDialogs, the date-then-time picker and the recipient checklist. Every helper
 * reads main, so openMaintenance or openTaskList must run first.
 */
package com.valvivel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.maintenance.AllTaskListFragment;
import com.valvivel.appFragments.maintenance.EditTaskFragment;
import com.valvivel.appFragments.maintenance.MaintenanceFragment;
import com.valvivel.appFragments.maintenance.TaskNotificationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendData;
import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Maintenance (issue 13): dashboard tile 2 -> MaintenanceFragment -> task notifications or the
 * task list (AllTaskListFragment) with delete, Edit and the menu's Add -> EditTaskFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    /**
     * Created in setUp and stopped in tearDown, so no test sees another test's changes. Its data()
     * object is the lock held whenever a test reads or edits tasks directly.
     */
    private TrackingBackend backend;
    /**
     * Set by openMaintenance. It is read by every helper that looks up screens, the toolbar or
     * fragment tags.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void maintenanceTileLabelsItsButtonsAndListsTaskNotifications() {
        // Logs in with a different account from the one openTaskList uses, so the notification
        // list reflects that account's data.
        MaintenanceFragment menu = openMaintenance("viewer", "view+2024");
        Button notifications = (Button) menu.getView().findViewById(R.id.taskNotificationBtn);
        // The test waits for the label instead of asserting right away, so the button text is
        // treated as arriving after the screen appears.
        AppHost.waitUntil(() -> notifications.getText().toString().equals("إشعارات المهام"));
        assertEquals("إدارة المهام", ((Button) menu.getView().findViewById(R.id.managTaskBtn)).getText().toString());
        assertEquals("الصيانة", title());

        notifications.performClick();
        ListView list = (ListView) AppHost.waitForScreen(main, TaskNotificationFragment.class).getView().findViewById(R.id.taskNotificationLv);
        AppHost.waitUntil(() -> list.getAdapter() != null);
        // rows() lays out the list's children before reading them, so taking row 0 works on a
        // freshly set adapter.
        List<String> rows = rows(list).get(0);
        assertEquals(1, list.getAdapter().getCount());
        // Only the distance digits are left open in the pattern; the vehicle, the task name and
        // the surrounding words must match exactly.
        assertTrue(rows.toString(), rows.get(0).matches("Car 3: موعد Oil 8k بعد \\d+ كم"));
    }

    @Test
    public void taskListShowsEachTaskWithEditOnlyWhileOpenAndDeletes() {
        ListView list = openTaskList();
        List<List<String>> rows = rows(list);
        // Row texts come in layout order: index 7 is the status and the buttons follow. An open
        // by-km task shows an empty date and ends with Edit and Delete.
        assertEquals(Arrays.asList("Type: Oil change", "Name: Oil 10k", "Description: Change engine oil and filter", "Nature: By KM",
                "KM: 10500", "Date: ", "Alert by: SMS", "Status: Open", "Edit", "Delete"), rows.get(0));
        // Row 1 is a by-date task. It shows its date and, being open, still offers Edit.
        assertTrue(rows.get(1).toString(), rows.get(1).containsAll(Arrays.asList("Nature: By date", "Date: 2027-01-15 09:00:00", "Edit")));
        // A done task shows Delete straight after its status at index 8, with no Edit button
        // before it.
        assertEquals(Arrays.asList("Status: Done", "Delete"), rows.get(2).subList(7, 9));

        // Three rows were listed while the backend held four tasks. Deleting row 1 removes task
        // 502, and 504, which was never listed, stays in the backend.
        list.getChildAt(1).findViewById(R.id.deleteBtn).performClick();
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("501", "503", "504"), taskIds());
        rows = rows(list);
        assertEquals(Arrays.asList("Name: Oil 10k", "Name: Front tyres"), Arrays.asList(rows.get(0).get(1), rows.get(1).get(1)));

        // deleting the last two leaves no row on screen
        list.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        // The wait counts the laid-out rows rather than the adapter count, because the next tap
        // needs the child views to have caught up.
        AppHost.waitUntil(() -> rows(list).size() == 1);
        // After the previous delete, the one remaining row is again child 0.
        list.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        AppHost.waitUntil(() -> rows(list).isEmpty());
        // Only the unlisted task 504 survives.
        assertEquals(Arrays.asList("504"), taskIds());
    }

    @Test
    public void addedTaskIsSavedAndListed() {
        openTaskList();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals("Add", toolbar.getMenu().findItem(R.id.action_add).getTitle().toString());
        // performIdentifierAction fires the Add item's handler just as a tap on the toolbar menu
        // would.
        toolbar.getMenu().performIdentifierAction(R.id.action_add, 0);
        View form = openForm();
        // A new task shows the vehicle picker. The edit test checks that an existing task hides
        // it.
        assertEquals(View.VISIBLE, form.findViewById(R.id.selectVehicleLayout).getVisibility());

        // The upper-case "VAN" still narrows the list to Van 2, because pickVehicle asserts
        // exactly one row is left after the search.
        pickVehicle(form, "VAN", "Van 2");
        choose(form, R.id.typeSpinner, "Tyres");
        choose(form, R.id.natureSpinner, "Both");
        ((EditText) form.findViewById(R.id.nameTv)).setText("Winter tyres");
        ((EditText) form.findViewById(R.id.descriptionTv)).setText("Fit winter tyres & rims #2");
        ((EditText) form.findViewById(R.id.kmTv)).setText("52000");
        // Month 2 is passed and the stored date later reads 2027-03-10, so the picker counts
        // months from zero (2 is March).
        pickDate(form, 2027, 2, 10);
        choose(form, R.id.alertBySpinner, "E-mail");
        // Recipient positions 1 and 2 end up stored as sendTo [2, 3], as checked at the end of
        // this test.
        tickRecipients(form, 1, 2);
        form.findViewById(R.id.saveBtn).performClick();

        ListView list = (ListView) AppHost.waitForScreen(main, AllTaskListFragment.class).getView().findViewById(R.id.allTaskLv);
        // Four rows are expected: the three listed before, plus the new task in last place, which
        // is read back as row 3.
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("Task saved successfully", ShadowToast.getTextOfLatestToast());
        List<String> row = rows(list).get(3);
        assertEquals(Arrays.asList("Type: Tyres", "Name: Winter tyres", "Description: Fit winter tyres & rims #2", "Nature: Both", "KM: 52000"), row.subList(0, 5));
        // Only the date part is fixed, because the time is whatever the time picker offered.
        assertTrue(row.get(5), row.get(5).startsWith("Date: 2027-03-10 "));
        assertEquals(Arrays.asList("Alert by: E-mail", "Status: Open"), row.subList(6, 8));
        BackendData.Task task = task("505");
        // The backend stores codes, not labels: Van 2 becomes 1002, Tyres becomes 2, Both becomes
        // "both", E-mail becomes 2. The new task takes id 505, the next after 504.
        assertEquals(Arrays.asList("1002", "2", "both", "2", "[2, 3]"), Arrays.asList(task.vehicle, task.type, task.nature, task.alertBy, task.sendTo.toString()));
    }

    @Test
    public void natureShowsKmDateOrBothRows() {
        openTaskList();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        View form = openForm();
        // "By KM" is the default nature, and with it only the km row is visible.
        assertEquals("By KM", ((TextView) form.findViewById(R.id.natureSpinner)).getText().toString());
        assertRows(form, View.VISIBLE, View.GONE);
        choose(form, R.id.natureSpinner, "By date");
        assertRows(form, View.GONE, View.VISIBLE);
        choose(form, R.id.natureSpinner, "Both");
        assertRows(form, View.VISIBLE, View.VISIBLE);
    }

    /** Name (1-60), description, a recipient, a vehicle and the km and/or date the nature asks for are needed; else an error and nothing is sent. */
    @Test
    public void saveRefusesAnIncompleteForm() {
        openTaskList();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        View form = openForm();
        ((EditText) form.findViewById(R.id.nameTv)).setText("Oil 20k");
        ((EditText) form.findViewById(R.id.descriptionTv)).setText("Change oil");
        ((EditText) form.findViewById(R.id.kmTv)).setText("20000");
        // First refusal: name, description and km are typed, but no vehicle has been picked yet.
        assertRefused(form);
        pickVehicle(form, "ruc", "Truck 1");
        ((EditText) form.findViewById(R.id.kmTv)).setText("");
        // The vehicle is now set, but a by-km task with an empty km is refused.
        assertRefused(form);
        ((EditText) form.findViewById(R.id.kmTv)).setText("20000");
        choose(form, R.id.natureSpinner, "By date");
        // Switching to "By date" with no date picked is refused even though km is filled.
        assertRefused(form);
        choose(form, R.id.natureSpinner, "By KM");
        ((EditText) form.findViewById(R.id.nameTv)).setText(String.join("", Collections.nCopies(61, "x")));
        // Sixty-one characters is one past the 60-character limit for the name.
        assertRefused(form);
        ((EditText) form.findViewById(R.id.nameTv)).setText("Oil 20k");
        // Calling it with no positions unticks every recipient.
        tickRecipients(form);
        assertRefused(form);
        // None of the refused saves reached the backend; the task list is still 501 to 504.
        assertEquals(Arrays.asList("501", "502", "503", "504"), taskIds());
        tickRecipients(form, 0);
        form.findViewById(R.id.saveBtn).performClick();
        // With recipient 0 ticked the form is complete, and the wait for a fifth task confirms the
        // save was sent.
        AppHost.waitUntil(() -> taskIds().size() == 5);
    }

    /** An edit sends the listed task's id and vehicle, the unchanged choices and the date as loaded. */
    @Test
    public void editSendsTheTaskWithItsVehicleAndKeptValues() {
        ListView list = openTaskList();
        rows(list);
        // Row 1 is the by-date task 502 ("Insurance 2027").
        list.getChildAt(1).findViewById(R.id.editBtn).performClick();
        View form = openForm();
        // The picker is hidden when editing. The saved vehicle (1002, checked below) comes from
        // the listed task, not from the form.
        assertEquals(View.GONE, form.findViewById(R.id.selectVehicleLayout).getVisibility());
        assertEquals("Insurance 2027", ((EditText) form.findViewById(R.id.nameTv)).getText().toString());
        assertEquals("2027-01-15 09:00:00", ((TextView) form.findViewById(R.id.dateTv)).getText().toString());
        assertRows(form, View.GONE, View.VISIBLE);
        ((EditText) form.findViewById(R.id.descriptionTv)).setText("Renew the insurance with the new broker");
        // the app is left and brought back before the save
        AppHost.toBackground(main);
        // Leaving and returning before the save checks that the loaded values survive a pause and
        // resume of the form.
        AppHost.toFront(main);
        form.findViewById(R.id.saveBtn).performClick();

        ListView updated = (ListView) AppHost.waitForScreen(main, AllTaskListFragment.class).getView().findViewById(R.id.allTaskLv);
        AppHost.waitUntil(() -> updated.getAdapter() != null);
        assertEquals("Description: Renew the insurance with the new broker", rows(updated).get(1).get(2));
        BackendData.Task task = task("502");
        // Vehicle 1002, type 3, nature "date", an empty km, alertBy 2 and sendTo [2] are sent
        // unchanged. The stored date reads 05:00:00 while the form showed 09:00:00, and the test
        // expects exactly that pair. The count of 4 shows the edit added no task.
        assertEquals(Arrays.asList("1002", "3", "Insurance 2027", "date", "", "2027-01-15 05:00:00", "2", "[2]", 4),
                Arrays.asList(task.vehicle, task.type, task.name, task.nature, task.km, task.date, task.alertBy, task.sendTo.toString(), taskIds().size()));
    }

    /** The form of a task gone from the server shows why; its save then sends nothing and keeps the screen. */
    @Test
    public void saveOfATaskThatDidNotLoadSendsNothing() {
        ListView list = openTaskList();
        rows(list);
        // Removing 502 after the list is drawn leaves its row on screen, but its details can no
        // longer be loaded.
        synchronized (backend.data()) {
            backend.data().tasks.removeIf(t -> t.id.equals("502"));
        }
        list.getChildAt(1).findViewById(R.id.editBtn).performClick();
        // The wait is on the form screen itself, not openForm, because the recipient field never
        // fills when the load fails.
        View form = AppHost.waitForScreen(main, EditTaskFragment.class).getView();
        AppHost.waitUntil(() -> "Task not found".equals(ShadowToast.getTextOfLatestToast()));
        form.findViewById(R.id.saveBtn).performClick();
        // Draining the main looper lets any work the save posted run before the screen and backend
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EditTaskFragment.class, AppHost.screen(main).getClass());
        // Task 502 stays gone and no new task was created by the save.
        assertEquals(Arrays.asList("501", "503", "504"), taskIds());
    }

    private MaintenanceFragment openMaintenance(String user, String password) {
        // The boolean passed to loginToDashboard is false in every call in this document.
        main = AppHost.loginToDashboard(user, password, false);
        GridView tiles = (GridView) AppHost.waitForScreen(main, MainDashBoardFragment.class).getView().findViewById(R.id.dashboardGV);
        // The test waits for the grid's click listener, because performItemClick only reaches a
        // listener that is already set.
        AppHost.waitUntil(() -> tiles.getOnItemClickListener() != null);
        // A null view is passed; the tap is identified by position and id 2.
        tiles.performItemClick(null, 2, 2);
        return AppHost.waitForScreen(main, MaintenanceFragment.class);
    }

    private ListView openTaskList() {
        openMaintenance("demo", "demo123").getView().findViewById(R.id.managTaskBtn).performClick();
        ListView list = (ListView) AppHost.waitForScreen(main, AllTaskListFragment.class).getView().findViewById(R.id.allTaskLv);
        // An adapter being set is taken to mean the task list has loaded.
        AppHost.waitUntil(() -> list.getAdapter() != null);
        assertEquals("Maintenance tasks", title());
        return list;
    }

    /** Waits for the task form with its labels and choices loaded. */
    private View openForm() {
        View form = AppHost.waitForScreen(main, EditTaskFragment.class).getView();
        // The recipient field only shows text once the form's choices have loaded, so non-empty
        // text marks the form as ready.
        AppHost.waitUntil(() -> ((TextView) form.findViewById(R.id.sendToSpinner)).getText().length() > 0);
        return form;
    }

    /** The vehicle picker: types the search text and taps the one row left. */
    private void pickVehicle(View form, String search, String vehicle) {
        form.findViewById(R.id.vehicleSpinner).performClick();
        // The picker is a DialogFragment added under the tag "vehicleDialog", so its arrival is
        // polled for.
        AppHost.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("vehicleDialog") != null);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("vehicleDialog");
        ListView vehicles = (ListView) picker.getDialog().findViewById(R.id.vehicleListView);
        // All three vehicles are listed before filtering; typing the search text must leave
        // exactly one.
        AppHost.waitUntil(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 3);
        ((EditText) picker.getDialog().findViewById(R.id.edtVehicleSrch)).setText(search);
        assertEquals(1, vehicles.getAdapter().getCount());
        vehicles.performItemClick(null, 0, 0);
        // Tapping the row dismisses the picker. Waiting for its tag to disappear ensures the form
        // shows the chosen name.
        AppHost.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("vehicleDialog") == null);
        assertEquals(vehicle, ((TextView) form.findViewById(R.id.vehicleSpinner)).getText().toString());
    }

    /** Opens a single-choice field's dialog, checks the item and confirms. */
    private void choose(View form, int field, String item) {
        form.findViewById(field).performClick();
        // Relies on the field's dialog being the latest one shown. If no item matches, nothing is
        // clicked and the final assert fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
            }
        }
        // The positive button applies the checked item; clicking the item alone does not need to
        // update the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the looper so the field's text is set before it is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item, ((TextView) form.findViewById(field)).getText().toString());
    }

    /** The date field opens a date and a time picker; the date is answered first, then the time as offered. */
    private void pickDate(View form, int year, int month, int day) {
        form.findViewById(R.id.dateTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag("datepicker");
        // Sets the day straight on the picker rather than through its calendar views.
        date.onDayOfMonthSelected(year, month, day);
        date.getView().findViewById(R.id.done).performClick();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("timepicker")).getView().findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the recipients dialog, leaves exactly the given rows ticked and confirms. */
    private void tickRecipients(View form, Integer... positions) {
        form.findViewById(R.id.sendToSpinner).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView recipients = (ListView) dialog.findViewById(R.id.recipientLv);
        // Lays out the dialog's rows so getChildAt returns the row views.
        shadowOf(recipients).populateItems();
        for (int i = 0; i < recipients.getChildCount(); i++) {
            View row = recipients.getChildAt(i);
            // A row is clicked only when its tick differs from what is wanted. Rows already right
            // are left alone, and an empty positions list unticks everything.
            if (((CheckBox) row.findViewById(R.id.itemCheckBox)).isChecked() != Arrays.asList(positions).contains(i)) {
                row.performClick();
            }
        }
        dialog.findViewById(R.id.recipientOkBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRefused(View form) {
        // Remembers the latest dialog so a newly shown error dialog can be told apart from one
        // already recorded.
        Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.saveBtn).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error != before && error.isShowing());
        // The error dialog must show only its message and the OK button. OK is pressed next so the
        // form can be edited again.
        assertEquals(Arrays.asList("Please fill all required fields", "OK"), AppHost.texts(error.getWindow().getDecorView()));
        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRows(View form, int km, int date) {
        // Checks the km row first and then the date row, against the expected visibility of each.
        assertEquals(km, form.findViewById(R.id.kmLayout).getVisibility());
        assertEquals(date, form.findViewById(R.id.dateLayout).getVisibility());
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.actionBarTitle)).getText().toString();
    }

    /** The shown texts of each list row. */
    private static List<List<String>> rows(ListView list) {
        // Without laying out the rows first, getChildCount would not reflect the adapter's items.
        shadowOf(list).populateItems();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppHost.texts(list.getChildAt(i)));
        }
        return rows;
    }

    private List<String> taskIds() {
        List<String> ids = new ArrayList<>();
        // The backend list is read under its lock and copied out, so later changes do not affect
        // the returned ids.
        synchronized (backend.data()) {
            for (BackendData.Task task : backend.data().tasks) {
                ids.add(task.id);
            }
        }
        return ids;
    }

    private BackendData.Task task(String id) {
        synchronized (backend.data()) {
            for (BackendData.Task task : backend.data().tasks) {
                if (task.id.equals(id)) {
                    // Returns the backend's own object, so its fields show exactly what was
                    // stored.
                    return task;
                }
            }
        }
        // Fails the test with the id named instead of returning null.
        throw new AssertionError("no task " + id);
    }
}
