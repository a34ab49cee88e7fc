package com.dorlavel.discovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.dorlavel.mgz.live.R;

import contentserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The phone's part, for the start and the tests: the content-server stand-in with its sample
 * content, media that Robolectric can play, time passing, and starting the activity another one
 * asked for.
 */
public final class Phone {

    /**
     * Only static helpers; never instantiated.
     */
    private Phone() {
    }

    /** Clears what the app keeps in static fields, as a new process would have it. */
    public static void reset() {
        // These static maps outlive an application instance between tests, as a process restart
        // would not let them.
        for (HashMap<?, ?> map : new HashMap<?, ?>[] {DiscoveryApplication.versionsByMagId, DiscoveryApplication.nameById,
                DiscoveryApplication.urlsByKey, DiscoveryApplication.labelsByKey, DiscoveryApplication.pathsByKey,
                DiscoveryApplication.sectionDownloads, DiscoveryApplication.sectionUnzips, DiscoveryApplication.stringValues}) {
            map.clear();
        }
        MainActivity.allMagazines = null;
        MainActivity.purchasedMagazines.clear();
        InAppBillingService.reset();
    }

    /** Starts the content-server stand-in on the port that api_url names. */
    public static ContentServer serve() throws IOException {
        Uri api = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url));
        // The port comes from api_url, so the app's own requests reach this server unchanged.
        return ContentServer.start(new File("stubs/content"), api.getPort());
    }

    /** Copies the folder from, with its subfolders, into to (as an unzipped package would stand). */
    public static void copy(File from, File to) throws IOException {
        try (Stream<Path> files = Files.walk(from.toPath())) {
            // Files.walk lists a folder before what it contains, so each target folder exists
            // before files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(p));
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // Copies without replacing: a file already at the target makes this throw, so
                    // each folder is copied only once.
                    Files.copy(p, target);
                }
            }
        }
    }

    /** Lets MediaPlayer play every data source as a one-minute clip. */
    public static void media() {
        // Every source becomes a 60000 ms clip that prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Runs the main looper and lets background threads work until done holds, or fails. */
    public static void settle(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each round moves looper time by 50 ms, so posted delays elapse while other threads
            // work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            // The timeout counts real time, since looper time can move on without limit.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Gives other threads some real time between rounds.
            Thread.sleep(20);
        }
    }

    /** Starts, as the phone would, the activity that from asked for last; it must be of type cls. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent fails here too, with a message naming the expected activity.
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + intent);
        }
        // The intent's extras reach the new activity, as they would on the phone.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Saves what the activity's window shows as a PNG. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs leaves an existing folder as it is.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
