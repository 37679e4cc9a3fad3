/*
 * Robolectric tests that drive SplashActivity and MainActivity through the branch picker, login,
 * contact form, information page and permission warning, with a backend that is started before
 * each test and stopped after it. Tests that need special data change it under a lock on
 * backend.data() before launching. They then check the screen shown, toasts, dialogs, stored
 * preferences and what the backend recorded. Shared helpers open the login screen through the
 * first branch, fill the contact form, and read and dismiss the latest dialog.
 */
package com.valvivel;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appActivities.SplashActivity;
import com.valvivel.appDataModels.AppUiDataModels.UiLoginModel;
import com.valvivel.appFragments.appBase.AppBranchesFragment;
import com.valvivel.appFragments.appBase.ContactUsFragment;
import com.valvivel.appFragments.appBase.InformationFragment;
import com.valvivel.appFragments.appBase.LoginFragment;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appUtils.userDataUtil.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import backend.BackendData;
import backend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (splash, branch choice), login with remember-me, contact us, information and the
 * permission warning, driven through the screens against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /**
     * Set in setUp before every test; tests read and change its data, and the app under test talks
     * to it.
     */
    private TrackingBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        // Stopped after every test, since setUp starts a new one for the next test.
        backend.stop();
    }

    @Test
    public void startShowsBranchesAndPickStoresTheBranchUrlAndOpensLogin() {
        String omanUrl = backend.baseUrl() + "oman/";
        // Each read or change of backend.data() holds its lock, as BackendData asks, because the
        // server uses the same object.
        synchronized (backend.data()) {
            // Index 1 is the second branch, the one the click at grid position 1 picks below, so
            // the stored URL must equal omanUrl.
            backend.data().branches.get(1).baseURL = omanUrl;
        }
        MainActivity main = AppHost.launch();
        AppBranchesFragment branches = AppHost.waitForScreen(main, AppBranchesFragment.class);
        GridView grid = (GridView) branches.getView().findViewById(R.id.branchesGV);
        // Waits until exactly two branch cells are laid out before the texts are read.
        AppHost.waitUntil(() -> grid.getChildCount() == 2);
        // The expected list fixes both which texts the screen shows and their order.
        assertEquals(Arrays.asList("Branches", "Select your branch", "UAE", "Oman", "www.example.com"),
                AppHost.texts(main.getWindow().getDecorView()));
        // The side drawer cannot be opened while a branch is being chosen.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer(main).getDrawerLockMode(Gravity.LEFT));

        // Clicks position 1 with id 1, the Oman cell.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        LoginFragment login = AppHost.waitForScreen(main, LoginFragment.class);
        // Picking a branch stores its base URL in the app preferences.
        assertEquals(omanUrl, AlthurayaTrackingApplication.mPref.getBaseUrl());
        // The switch to the login screen leaves the back stack empty.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // The button text is filled in only once the login labels have arrived.
        AppHost.waitUntil(() -> text(login.getView(), R.id.loginBtn).equals("Login"));
    }

    @Test
    public void loginWithRememberOpensTheDashboardAndTheNextStartGoesStraightThere() {
        MainActivity main = AppHost.loginToDashboard("demo", "demo123", true);
        // "15" is the id of the demo user in the backend data, the same row that
        // passwordWithUrlCharactersLogsIn looks up.
        assertEquals("15", UserSession.getInstance().getUserID());
        assertTrue(AlthurayaTrackingApplication.mPref.isRememberLogin());

        // With remember set, a second launch goes straight to the dashboard and skips the branch
        // choice.
        MainActivity next = AppHost.launch();
        // A new activity instance, so the dashboard comes from stored state, not from the old
        // screen.
        assertNotSame(main, next);
        AppHost.waitForScreen(next, MainDashBoardFragment.class);
    }

    @Test
    public void loginRulesEmptyFieldsWrongPasswordAndNoRemember() {
        MainActivity main = AppHost.launch();
        View form = openLogin(main).getView();
        ((EditText) form.findViewById(R.id.edtUsername)).setText("demo");
        ((EditText) form.findViewById(R.id.edtPassword)).setText("   ");
        // A password of only spaces counts as empty.
        form.findViewById(R.id.loginBtn).performClick();
        // dialogMessage also dismisses the dialog, so the next check starts with none showing.
        assertEquals("Please enter user name and password", dialogMessage());

        ((EditText) form.findViewById(R.id.edtPassword)).setText("wrong");
        form.findViewById(R.id.loginBtn).performClick();
        // A wrong password gives a toast and leaves the login screen in place.
        AppHost.waitUntil(() -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppHost.screen(main) instanceof LoginFragment);

        ((EditText) form.findViewById(R.id.edtPassword)).setText("demo123");
        ((CheckBox) form.findViewById(R.id.rememberChkBx)).setChecked(false);
        // The right password with remember off still reaches the dashboard.
        form.findViewById(R.id.loginBtn).performClick();
        AppHost.waitForScreen(main, MainDashBoardFragment.class);
        assertEquals("15", UserSession.getInstance().getUserID());
        assertFalse(AlthurayaTrackingApplication.mPref.isRememberLogin());
        // Without remember, the next launch starts at the branch choice again.
        AppHost.waitForScreen(AppHost.launch(), AppBranchesFragment.class);
    }

    @Test
    public void leavingTheSplashOpensNothingUntilItIsShownAgain() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Built from the app's launcher intent, then taken through create, start and resume.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        splash.pause().stop();
        // Four seconds of main looper time pass while the splash is stopped; nothing may be
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Coming back to the splash starts its wait again, so after four more seconds MainActivity
        // is started.
        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so null here shows MainActivity
        // was started only once.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void passwordWithUrlCharactersLogsIn() {
        synchronized (backend.data()) {
            // The password holds &, space, #, + and %, which change meaning in a URL or form body
            // unless encoded, so login passes only if the app sends them encoded.
            BackendData.find(backend.data().users, "15").password = "p&ss #1+%";
        }
        AppHost.loginToDashboard("demo", "p&ss #1+%", false);
        assertEquals("15", UserSession.getInstance().getUserID());
    }

    @Test
    public void requestFailuresLeaveTheScreenUsable() {
        synchronized (backend.data()) {
            // Turns the login pageTitle label into an object instead of text, so the label answer
            // is not in the expected form.
            backend.data().labels.get("1").getAsJsonObject("login").add("pageTitle", new JsonObject());
        }
        MainActivity main = AppHost.launch();
        View form = openLogin(main).getView();
        // The progress dialog shown while the labels load.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog must close even though the label request failed.
        AppHost.waitUntil(() -> !progress.isShowing());

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks both mobile and Wi-Fi as disconnected in the shadow ConnectivityManager.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        ((EditText) form.findViewById(R.id.edtUsername)).setText("demo");
        ((EditText) form.findViewById(R.id.edtPassword)).setText("demo123");
        // A login attempt while offline shows the connectivity error dialog.
        form.findViewById(R.id.loginBtn).performClick();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals("Network Connectivity Error!", shadowOf(offline).getTitle());
        // Back closes the error dialog.
        offline.onBackPressed();
        AppHost.waitUntil(() -> !offline.isShowing());
        // A second attempt shows a new dialog rather than leaving the dismissed one as the latest.
        form.findViewById(R.id.loginBtn).performClick();
        assertNotSame(offline, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginStillWorksWhenTheLabelAnswerHasNoLabels() {
        MainActivity main = AppHost.launch();
        LoginFragment login = openLogin(main);
        // The label service hands on an error answer without data, as a server may send it.
        login.uiLabelsCallback(login, new Gson().fromJson("{\"response\":{\"code\":\"1\",\"message\":\"No labels\"}}", UiLoginModel.class));
        // The message of the error answer is shown as a toast.
        assertEquals("No labels", ShadowToast.getTextOfLatestToast());
        View form = login.getView();
        form.findViewById(R.id.loginBtn).performClick();
        // With no labels loaded, the empty-field dialog has an empty message but still appears.
        assertEquals("", dialogMessage());

        ((EditText) form.findViewById(R.id.edtUsername)).setText("demo");
        ((EditText) form.findViewById(R.id.edtPassword)).setText("demo123");
        form.findViewById(R.id.loginBtn).performClick();
        // Login still reaches the dashboard without labels.
        AppHost.waitForScreen(main, MainDashBoardFragment.class);
    }

    @Test
    public void contactUsFromLoginSendsTheFormAndReturns() {
        MainActivity main = AppHost.launch();
        openLogin(main).getView().findViewById(R.id.contactBtn).performClick();
        ContactUsFragment contact = AppHost.waitForScreen(main, ContactUsFragment.class);
        View form = contact.getView();
        // The action bar title is set once the contact screen has its labels.
        AppHost.waitUntil(() -> text(main.getWindow().getDecorView(), R.id.actionBarTitle).equals("Contact us"));
        for (int id : new int[] {R.id.nameEdt, R.id.phoneEdt, R.id.emailEdt, R.id.subjectEdt}) {
            // Each field's first compound drawable has non-empty bounds, so its icon is drawn with
            // a size.
            assertFalse(((FloatLabel) form.findViewById(id)).getEditText().getCompoundDrawables()[0].getBounds().isEmpty());
        }
        // The message holds & and # to check that it reaches the backend unchanged.
        fill(form, "Sam Lee", "12345678", "sam@example.com", "Fleet", "Please call me & ask for #2");
        form.findViewById(R.id.contactSendBtn).performClick();
        // A successful send goes back to login with a thank-you toast.
        AppHost.waitForScreen(main, LoginFragment.class);
        assertEquals("Thank you, we will contact you soon", ShadowToast.getTextOfLatestToast());
        synchronized (backend.data()) {
            BackendData.ContactMessage m = backend.data().contactMessages.get(0);
            // The backend stores the message with device "Android".
            assertEquals(Arrays.asList("Sam Lee", "12345678", "sam@example.com", "Fleet", "Please call me & ask for #2", "Android"),
                    Arrays.asList(m.name, m.phone, m.email, m.subject, m.message, m.device));
        }

        // Opens the contact screen again to check that back returns to login.
        main.findViewById(R.id.contactBtn).performClick();
        AppHost.waitForScreen(main, ContactUsFragment.class);
        // Back from the contact screen returns to login with the back stack still empty.
        main.onBackPressed();
        AppHost.waitForScreen(main, LoginFragment.class);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void contactUsRejectsEachInvalidField() {
        MainActivity main = AppHost.launch();
        openLogin(main).getView().findViewById(R.id.contactBtn).performClick();
        View form = AppHost.waitForScreen(main, ContactUsFragment.class).getView();
        AppHost.waitUntil(() -> text(main.getWindow().getDecorView(), R.id.actionBarTitle).equals("Contact us"));
        // Each row breaks exactly one field: a blank name, a 61-character name, a 7-digit phone,
        // an email with no dot after @, a 101-character subject and a 1001-character message.
        String[][] invalid = {
                {" ", "12345678", "sam@example.com", "Fleet", "Hi"},
                {repeat('n', 61), "12345678", "sam@example.com", "Fleet", "Hi"},
                {"Sam", "1234567", "sam@example.com", "Fleet", "Hi"},
                {"Sam", "12345678", "sam@example", "Fleet", "Hi"},
                {"Sam", "12345678", "sam@example.com", repeat('s', 101), "Hi"},
                {"Sam", "12345678", "sam@example.com", "Fleet", repeat('m', 1001)},
        };
        for (String[] f : invalid) {
            // Clears the recorded dialogs so dialogMessage reads the one from this round.
            ShadowDialog.reset();
            fill(form, f[0], f[1], f[2], f[3], f[4]);
            form.findViewById(R.id.contactSendBtn).performClick();
            // The row is the failure message, so a failing assertion names the field set that got
            // through.
            assertEquals(Arrays.toString(f), "Please fill all fields correctly", dialogMessage());
        }
        // No row may leave the contact screen or reach the backend.
        assertTrue(AppHost.screen(main) instanceof ContactUsFragment);
        synchronized (backend.data()) {
            assertTrue(backend.data().contactMessages.isEmpty());
        }
    }

    @Test
    public void informationFromLoginShowsTheCompanyDetails() {
        MainActivity main = AppHost.launch();
        openLogin(main).getView().findViewById(R.id.infoBtn).performClick();
        InformationFragment info = AppHost.waitForScreen(main, InformationFragment.class);
        // The details arrive after the screen opens; a filled email field shows they have loaded.
        AppHost.waitUntil(() -> text(info.getView(), R.id.emailTv).length() > 0);
        assertEquals(Arrays.asList("+97140000000", "+971500000000", "info@example.com", "www.example.com"),
                Arrays.asList(text(info.getView(), R.id.landLineTv), text(info.getView(), R.id.mobileTv),
                        text(info.getView(), R.id.emailTv), text(info.getView(), R.id.webTv)));
        assertTrue(text(info.getView(), R.id.infoTv).startsWith("Valvivel tracks your vehicles"));
        assertEquals("About us", text(main.getWindow().getDecorView(), R.id.actionBarTitle));
    }

    @Test
    public void keyboardHidesTheBottomAddressBarOnLogin() {
        MainActivity main = AppHost.launch();
        openLogin(main);
        // The bottom bar showing the address text.
        View bar = main.findViewById(R.id.bottomWebViewTv);
        View content = main.findViewById(android.R.id.content);
        // Waits until the bar shows and the content has been laid out with a height.
        AppHost.waitUntil(() -> bar.getVisibility() == View.VISIBLE && content.getHeight() > 0);

        // Bottom padding of half the content height makes the content behave as if the soft
        // keyboard took that space; the bar must then hide.
        content.setPadding(0, 0, 0, content.getHeight() / 2);
        // frame() runs a layout pass on each poll before the visibility is checked.
        AppHost.waitUntil(() -> frame() && bar.getVisibility() == View.GONE);
        // With the padding removed the bar must show again.
        content.setPadding(0, 0, 0, 0);
        AppHost.waitUntil(() -> frame() && bar.getVisibility() == View.VISIBLE);
    }

    @Test
    public void deniedPermissionsGiveTheWarningAndYesAsksAgain() {
        MainActivity main = AppHost.launch();
        // The permissions MainActivity asks for at launch must include fine location.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only fine location is
        // marked denied.
        int[] results = new int[asked.length];
        results[Arrays.asList(asked).indexOf(Manifest.permission.ACCESS_FINE_LOCATION)] = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, results);

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // The denied permission is listed after a bullet, with underscores turned into spaces.
        assertEquals("You have denied following permissions: \n\n\u25CF ACCESS FINE LOCATION\n"
                + "\nApp might not work properly, please allow these permissions", shadowOf(warning).getMessage());
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        // The positive button asks for the permissions again.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> !warning.isShowing());
        // A new request with the same permission list must have been made.
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    private static LoginFragment openLogin(MainActivity main) {
        // Opens the login screen through the first branch in the grid.
        GridView grid = (GridView) AppHost.waitForScreen(main, AppBranchesFragment.class).getView().findViewById(R.id.branchesGV);
        // Waits until the grid's adapter has at least one branch.
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Position 0 with a null view, since the cell may not be laid out yet.
        grid.performItemClick(null, 0, 0);
        LoginFragment login = AppHost.waitForScreen(main, LoginFragment.class);
        // A non-empty button label shows that the login labels have loaded.
        AppHost.waitUntil(() -> text(login.getView(), R.id.loginBtn).length() > 0);
        return login;
    }

    private static void fill(View form, String... values) {
        // Field ids in the same order as values: name, phone, email, subject, message; at least
        // five values are needed.
        int[] ids = {R.id.nameEdt, R.id.phoneEdt, R.id.emailEdt, R.id.subjectEdt, R.id.messageEdt};
        for (int i = 0; i < ids.length; i++) {
            ((FloatLabel) form.findViewById(ids[i])).getEditText().setText(values[i]);
        }
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog is showing.
        assertTrue(dialog != null && dialog.isShowing());
        // Reads the AlertDialog's standard message view.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed so later checks see only dialogs that come after it.
        dialog.dismiss();
        return message;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static DrawerLayout drawer(MainActivity main) {
        return (DrawerLayout) main.findViewById(R.id.drawerLayout);
    }

    private static String repeat(char c, int n) {
        // For example, repeat('n', 61) gives a 61-character name, one over what the contact form
        // accepts.
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** Lets the next frame's layout pass run, as the screen would. */
    private static boolean frame() {
        // Moves main looper time on 20 ms and returns true, so it can come first in a && condition
        // for waitUntil.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        return true;
    }
}
