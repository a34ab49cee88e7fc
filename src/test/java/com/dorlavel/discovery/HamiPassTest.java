/*
 * Drives the shelf, section list and reader under Robolectric with the content server from Phone,
 * switching the isHamiPass preference between runs. The first test checks which issues get the
 * hamipass remark, and that the summary button starts a download that fails and then is offered
 * again. The second counts the record and authentication requests the server receives per tap.
 * Each test starts from Phone.reset, a fresh server and a copied magazines.js, and tearDown stops
 * the server.
 */
package com.dorlavel.discovery;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavel.discovery.model.CourseInfo;
import com.dorlavel.mgz.live.R;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The HamiPass setting: the shelf's hamipass issues and the usage records of its taps. */
@RunWith(RobolectricTestRunner.class)
public class HamiPassTest {

    /**
     * Server paths whose request counts the tap test compares before and after each tap.
     */
    private static final String RECORD = "/HamiPass/Record";
    private static final String AUTH = "/HamiPass/AuthCS";

    private ContentServer server;
    private Context app;

    @Before
    public void setUp() throws IOException {
        Phone.reset();
        server = Phone.serve();
        app = RuntimeEnvironment.getApplication();
        // Copied before any activity is built, so the shelf finds the magazine list in the app's
        // files folder.
        Files.copy(Paths.get("stubs/content/magazines.js"), app.getFilesDir().toPath().resolve("magazines.js"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingMarksHamiPassIssuesAndTheirButtonDownloads() throws Exception {
        MainActivity shelf = shelf("hamipass");
        // Eight issues in MainActivity.allMagazines order: under this setting all but the first
        // two and the free one carry the hamipass remark.
        assertEquals(asList("None", "None", "hamipass", "Free", "hamipass", "hamipass", "hamipass", "hamipass"), remarks());
        // The summary shows the newest issue, mgz1804, a hamipass one: its button downloads it.
        shelf.findViewById(R.id.btn_new_status).performClick();
        // The wait below treats an empty pathsByKey as the download having ended.
        assertEquals("MAG", DiscoveryApplication.pathsByKey.get("Download"));
        assertEquals("讀取中...", label(shelf, 7));
        // The server has no package for it: the download fails and says so.
        Phone.settle(() -> DiscoveryApplication.pathsByKey.isEmpty(), 20000);
        assertTrue(messages().contains("請先確認您的網路連線正常，再重新下載安裝。"));
        // Once the dialog is closed, the summary's button offers the download again.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ImageView summary = shelf.findViewById(R.id.btn_new_status);
        // The icon is compared by the resource id the drawable was created from.
        assertEquals(R.mipmap.btn_status_download, shadowOf(summary.getDrawable()).getCreatedFromResId());

        List<String> none = asList("None", "None", "None", "Free", "None", "None", "None", "None");
        // Rebuilding the shelf under the other settings clears the hamipass remarks; only the free
        // issue keeps its own.
        shelf = shelf("notHamiPass");
        assertEquals(none, remarks());
        // The promotion is only for the app name the code checks, not this build's.
        assertTrue(shelf.showHamiPassDialog);
        for (String m : messages()) assertFalse(m, m.contains("HamiPass"));

        shelf = shelf("other");
        assertEquals(none, remarks());
        assertFalse(shelf.showHamiPassDialog);
    }

    @Test
    public void tapsOfHamiPassUserSendRecordAndAuthentication() throws Exception {
        File mag = new File(app.getFilesDir(), "mag1712");
        Phone.copy(new File("stubs/content/mag1712/install"), mag);
        Phone.copy(new File("stubs/content/mag1712/S1"), new File(mag, "S1"));
        // One tap on each of three buttons: with each set to 1 the server must see 3 records and 3
        // authentications, with 0 none.
        assertEquals(3, taps("hamipass", 1));
        assertEquals(0, taps("notHamiPass", 0));
    }

    /** Taps the shelf's about button, section 1's read button and the reader's book mode. */
    private int taps(String setting, int each) throws Exception {
        int records = server.count(RECORD);
        int auths = server.count(AUTH);
        MainActivity shelf = shelf(setting);
        Intent list = new Intent(app, SectionMain.class).putExtra("magID", "1712")
                .putExtra("productID", "mgz1712").putExtra("infoTitle", "2017年12月").putExtra("token", "Free");
        SectionMain sections = Robolectric.buildActivity(SectionMain.class, list).setup().get();
        idle();
        RecyclerView rows = sections.findViewById(R.id.section_list);
        Intent page = new Intent(app, Interactive.class).putExtra("MODETYPE", "MAG")
                .putExtra("InternalPath", app.getFilesDir().toString()).putExtra("magID", "1712")
                .putExtra("sectionID", "1").putExtra("lessonIndex", "0").putExtra("MODE", "Page");
        Interactive reader = Robolectric.buildActivity(Interactive.class, page).setup().get();
        idle();
        View[] buttons = {shelf.findViewById(R.id.btn_about_new),
                rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_read),
                reader.findViewById(R.id.mode_book)};
        // After tap i the counts must have grown by i * each; with each 1, the second tap waits
        // for records + 2 and auths + 2.
        for (int i = 1; i <= buttons.length; i++) {
            buttons[i - 1].performClick();
            int n = i * each;
            Phone.settle(() -> server.count(RECORD) == records + n && server.count(AUTH) == auths + n, 10000);
        }
        // Nothing more arrives later.
        long end = System.currentTimeMillis() + 500;
        Phone.settle(() -> System.currentTimeMillis() > end, 5000);
        // Records and authentications arrive in pairs, so the two deltas must match before the
        // record delta is returned.
        assertEquals(server.count(RECORD) - records, server.count(AUTH) - auths);
        return server.count(RECORD) - records;
    }

    private MainActivity shelf(String setting) {
        // commit writes synchronously, so the activity built next already reads the new setting.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("isHamiPass", setting).commit();
        MainActivity shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return shelf;
    }

    private static List<String> remarks() {
        List<String> r = new ArrayList<>();
        for (CourseInfo c : MainActivity.allMagazines) r.add(c.remark);
        return r;
    }

    /** The status text of the shelf's grid item at this position. */
    private static String label(Activity shelf, int position) {
        RecyclerView grid = shelf.findViewById(R.id.mag_list);
        // Scrolling and idling lay out the row first; findViewHolderForAdapterPosition returns
        // null for a position that is not laid out.
        grid.scrollToPosition(position);
        idle();
        ViewGroup button = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_mag_status);
        // The status button's first child holds the label text.
        return ((TextView) button.getChildAt(0)).getText().toString();
    }

    private static List<String> messages() {
        List<String> m = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.R.id.message);
            // Dialogs without a standard message view are skipped.
            if (t != null) m.add(t.getText().toString());
        }
        return m;
    }

    private static void idle() {
        // Runs every task queued on the main looper so clicks and posted updates take effect
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
