package com.valvivel;

import com.valvivel.appActivities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.TrackingBackend;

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
            AppHost.waitUntil(() -> AppHost.screen(main) != null && AppHost.texts(main.getWindow().getDecorView()).size() > 2);
            File png = new File("target/start-screen.png");
            AppHost.writePng(main, png);
            System.out.println("Screen: " + AppHost.screen(main).getClass().getSimpleName() + " -> " + png.getAbsolutePath());
            for (String text : AppHost.texts(main.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            backend.stop();
        }
    }
}
