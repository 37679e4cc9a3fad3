package com.valvivel;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvivel.appActivities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import backend.TrackingBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=AppStart`. Starts the
 * backend replacement, points the base URL at it, launches the launcher activity, lets the splash
 * delay run out, writes the screen reached to target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TrackingBackend backend = AppHost.startBackend();
        try {
            MainActivity main = AppHost.launch();
            // The decor view also takes in the action bar, so its title is among the texts.
            View screen = main.getWindow().getDecorView();
            // The clock runs on between polls, as on a phone: the image loader hands the branch
            // flags over in timed batches, so the screen is written once none still shows loading.
            AppHost.waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // The container is empty until the first screen is attached; more than two texts
                // are required before the screen counts as filled in.
                return AppHost.screen(main) != null && AppHost.texts(screen).size() > 2 && !showsLoading(screen);
            });
            // Relative to the working directory, which under Maven is the project folder.
            File png = new File("target/start-screen.png");
            AppHost.writePng(main, png);
            System.out.println("Screen: " + AppHost.screen(main).getClass().getSimpleName() + " -> " + png.getAbsolutePath());
            for (String text : AppHost.texts(screen)) {
                System.out.println("  " + text);
            }
        } finally {
            // Stopped even when the test fails, so its port and threads are freed.
            backend.stop();
        }
    }

    private static boolean showsLoading(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.loading) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsLoading(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
