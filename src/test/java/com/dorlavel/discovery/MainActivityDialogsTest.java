/*
 * Starts the shelf, MainActivity, with a magazine list already in the app's files folder, and
 * checks two dialogs. A checkbox in the news dialog stores its choice in the "newsDialog"
 * preferences, and a stored "dontShow" keeps the next start from showing that dialog again. The
 * back key opens an exit dialog: its negative button leaves the shelf running and its positive
 * button finishes it. Robolectric keeps every shown dialog in a list for the whole test, so news
 * dialogs are counted by the checkbox they hold.
 */
package com.dorlavel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorlavel.mgz.live.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The shelf's dialogs: the news dialog and its don't-show-again box, and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDialogsTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // The app keeps state in static maps that outlive one test in the same JVM, so they are
        // cleared before each test.
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
        // The list Splash would have stored.
        Files.copy(new File("stubs/content/magazines.js").toPath(), new File(app.getFilesDir(), "magazines.js").toPath());
    }

    private MainActivity start() {
        MainActivity shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the main looper so work posted during start-up has run before the test looks at
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        return shelf;
    }

    /** The news dialogs shown so far (the ones holding the don't-show-again box). */
    private int newsDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only the news dialog holds this checkbox; the exit dialog and any others are not
            // counted.
            if (d.findViewById(R.id.check_box_dont_show) != null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void newsDialogCanBeTurnedOff() {
        start();
        assertEquals(1, newsDialogs());
        AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(news.isShowing());
        SharedPreferences prefs = app.getSharedPreferences("newsDialog", Context.MODE_PRIVATE);
        CheckBox box = news.findViewById(R.id.check_box_dont_show);
        // Each click flips the box: the first click stores "dontShow", the second stores "show",
        // and the third leaves it at "dontShow" before OK closes the dialog.
        box.performClick();
        assertEquals("dontShow", prefs.getString("news201805", null));
        box.performClick();
        assertEquals("show", prefs.getString("news201805", null));
        box.performClick();
        news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The shown-dialog list still holds the first news dialog, so a count of 1 after a second
        // start means no new news dialog appeared.
        start();
        assertEquals(1, newsDialogs());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity shelf = start();
        // A true return means the activity consumed the back key and showed the dialog instead of
        // closing at once.
        assertTrue(shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("確定要離開？", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // Cancel keeps the shelf open; leave finishes it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shelf.isFinishing());

        // The first dialog was dismissed, so the latest dialog is the new one from this second
        // back press.
        shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shelf.isFinishing());
    }
}
