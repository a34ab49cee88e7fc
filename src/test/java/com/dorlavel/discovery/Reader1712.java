package com.dorlavel.discovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 1712 unpacked on the phone and opened in Interactive as SectionAdapter opens it. */
final class Reader1712 {

    /** Every MediaPlayer made since open, oldest first. */
    static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Section 1 opens in Page mode and any other in Video mode, with lesson 0 as the start.
     */
    static Interactive open(int section, String modeType) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The files must be in place before setup, because Interactive reads them while starting.
        install();
        Phone.media();
        // Cleared before the listener is set, so lastPlayer only sees players made by this reader.
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(app, Interactive.class)
                .putExtra("MODETYPE", modeType)
                .putExtra("MODE", section == 1 ? "Page" : "Video")
                .putExtra("InternalPath", app.getFilesDir().getPath())
                .putExtra("magID", "1712")
                .putExtra("sectionID", String.valueOf(section))
                .putExtra("lessonIndex", "0");
        Interactive activity = Robolectric.buildActivity(Interactive.class, intent).setup().get();
        // 100 ms of looper time lets the first page or lesson finish laying out.
        idle(100);
        return activity;
    }

    /** Puts issue 1712 on the phone, unpacked with both sections; gives its folder. */
    static File install() throws IOException {
        File mag = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mag1712");
        // Phone.copy never overwrites, so install can run only once per test.
        Phone.copy(new File("stubs/content/mag1712/install"), mag);
        Phone.copy(new File("stubs/content/mag1712/S1"), new File(mag, "S1"));
        Phone.copy(new File("stubs/content/mag1712/S2"), new File(mag, "S2"));
        return mag;
    }

    /** Lets ms of the phone's time pass. */
    static void idle(long ms) {
        // Moves looper time only; it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static MediaPlayer lastPlayer() {
        // Throws if no player has been made since open.
        return players.get(players.size() - 1);
    }

    /** True when player plays the file at path under filesDir/mag1712. */
    static boolean plays(MediaPlayer player, String path) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mag1712/" + path);
        // The shadow holds its source as a DataSource, so the path is wrapped the same way before
        // comparing.
        return DataSource.toDataSource(file.getPath()).equals(shadowOf(player).getDataSource());
    }

    /** A finger down and up at (x, y) in v's coordinates. */
    static void tap(View v, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at one point, 50 ms apart, so it reads as a tap rather than a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Every view of type cls in root's tree, depth first. */
    static <T> List<T> all(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root)) found.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), cls));
        }
        return found;
    }
}
