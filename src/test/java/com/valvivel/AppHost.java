package com.valvivel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.MainActivity;
import com.valvivel.appActivities.SplashActivity;
import com.valvivel.appFragments.appBase.AppBranchesFragment;
import com.valvivel.appFragments.appBase.LoginFragment;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.TrackingBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the start command and the tests: the backend replacement on a free
 * loopback port, the settings pointed at it, the launcher start, waiting on the main looper, and
 * reading what a screen shows.
 */
public final class AppHost {

    private AppHost() { }

    /** Starts the backend replacement and points the base-URL and route settings at it. */
    public static TrackingBackend startBackend() throws Exception {
        // Port 0 lets the system pick a free port; the URLs are then read back from the backend
        // rather than built from a fixed number.
        TrackingBackend backend = TrackingBackend.start(0);
        // Set before any activity is launched, so the screens opened afterwards send their
        // requests to the replacement.
        AlthurayaTrackingApplication.mPref.setBaseUrl(backend.baseUrl());
        AlthurayaTrackingApplication.mPref.setDirectionsUrl(backend.directionsUrl());
        return backend;
    }

    /** Launches the manifest's launcher activity, lets the splash delay run out and returns the activity it opens. */
    public static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The main looper is paused: idleFor moves its clock 4 seconds and runs what falls due,
        // which lets the splash timer fire. With a longer splash delay no activity would have been
        // started yet, and next would be null.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        // Robolectric only records the intent the splash started; the activity is built from it
        // here.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Starts the app, picks the first branch and logs in through the login screen; returns on the dashboard. */
    public static MainActivity loginToDashboard(String user, String password, boolean remember) {
        MainActivity main = launch();
        AppBranchesFragment branches = waitForScreen(main, AppBranchesFragment.class);
        GridView grid = (GridView) branches.getView().findViewById(R.id.branchesGV);
        // The branches arrive from the backend on another thread; clicking an empty grid would
        // select nothing.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // No row view is passed; the listener gets position 0, the first branch.
        grid.performItemClick(null, 0, 0);
        LoginFragment login = waitForScreen(main, LoginFragment.class);
        View form = login.getView();
        // An empty button label is taken as the form not being set up yet; the fields are filled
        // only after that.
        waitUntil(() -> ((Button) form.findViewById(R.id.loginBtn)).getText().length() > 0);
        ((EditText) form.findViewById(R.id.edtUsername)).setText(user);
        ((EditText) form.findViewById(R.id.edtPassword)).setText(password);
        ((CheckBox) form.findViewById(R.id.rememberChkBx)).setChecked(remember);
        form.findViewById(R.id.loginBtn).performClick();
        waitForScreen(main, MainDashBoardFragment.class);
        return main;
    }

    /** Runs the main looper until the condition holds (the backend answers on other threads). */
    public static void waitUntil(Callable<Boolean> condition) {
        // A wall-clock deadline, not looper time: 15 seconds for the backend threads to answer.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                // idle() runs only tasks already due and never moves the looper clock, so delayed
                // tasks wait for an idleFor elsewhere.
                shadowOf(Looper.getMainLooper()).idle();
                // A null result counts as false.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                // Gives the backend threads time to post their answers before the next pass.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Checked exceptions from the condition, and an interrupted sleep, fail the test with
            // the cause kept.
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Like waitUntil, but runs the main looper one task at a time, so what the tasks after that point do has not happened yet. */
    public static void stepUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            // The condition is checked before every task, so the loop stops right after the task
            // that made it true.
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in time");
                }
                // Nothing due now: wait for other threads instead of moving the clock, so delayed
                // tasks stay pending.
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(10);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The activity goes to the background (pause, stop), as when the home screen covers it. */
    public static void toBackground(Activity activity) {
        // Only pause and stop are called; the instance and its views stay, so toFront resumes the
        // same activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }

    /** The activity comes back to the front (restart, start, resume). */
    public static void toFront(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /** The screen shown in the host's fragment container. */
    public static Fragment screen(FragmentActivity activity) {
        // Null while the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Waits until the container shows a fragment of that class and returns it. */
    public static <T extends Fragment> T waitForScreen(final FragmentActivity activity, final Class<T> type) {
        // Requiring isResumed means the fragment's view exists when it is returned.
        waitUntil(() -> type.isInstance(screen(activity)) && screen(activity).isResumed());
        return type.cast(screen(activity));
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are text views too; empty texts are left out, and a group's own
        // text comes before its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window to a PNG file. */
    public static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, as a window not yet laid out has; at least
        // 1×1 is drawn then.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path needs a parent directory, as target/... has; directories already present are
        // fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
