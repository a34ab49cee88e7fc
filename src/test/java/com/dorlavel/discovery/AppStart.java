package com.dorlavel.discovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (not a test; run it with the README's start command): the content-server stand-in
 * serves its sample content, Splash runs on the Robolectric phone, each activity it starts is
 * started as the phone would, and the screen it ends on is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ContentServer server = Phone.serve();
        Phone.media();
        try {
            Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
            // A final copy for the lambda, since screen is reassigned below.
            Activity splash = screen;
            // Waits until Splash has started its next activity, which follow then starts.
            Phone.settle(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
            screen = Phone.follow(splash, MainActivity.class);
            // Give billing and the cover loads time to finish before the screenshot.
            long end = System.currentTimeMillis() + 3000;
            Phone.settle(() -> System.currentTimeMillis() > end, 10000);
            // A path relative to the working directory the run starts in.
            File shot = new File("target/start.png");
            Phone.screenshot(screen, shot);
            System.out.println("The app ends on " + screen.getClass().getSimpleName() + "; screenshot: " + shot.getAbsolutePath());
        } finally {
            // Stopped in finally so the server goes down even when a step throws.
            server.stop();
        }
    }
}
