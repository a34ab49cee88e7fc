/*
 * Robolectric tests run Splash against a local ContentServer and follow it into MainActivity, the
 * shelf of issues, on a screen tall enough for every grid row to be laid out. They check that the
 * year spinner filters the grid and that the summary always shows the newest issue. They also
 * check the detail popup, a free issue's download-install-open sequence, and that a second
 * download waits while a failed one is set back. setUp resets Phone and starts the server, and
 * tearDown stops it. shelf performs the Splash run; row reads a laid-out holder; label binds a
 * fresh holder so the current action text can be read without a layout pass.
 */
package com.dorlavel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlavel.discovery.adapter.MagAdapter;
import com.dorlavel.mgz.live.R;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shelf (MainActivity) as Splash opens it. A tall screen keeps every row of the grid laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ShelfTest {

    /**
     * Always set by setUp, so tearDown stops it without a null check.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        server = Phone.serve();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void yearSpinnerFiltersGridAndSummaryShowsNewestIssue() throws Exception {
        MainActivity main = shelf(false);
        Spinner spinner = main.findViewById(R.id.mag_list_spinner);
        // One entry per year, newest first.
        assertEquals(2, spinner.getCount());
        assertEquals("2018年雜誌列表", spinner.getItemAtPosition(0));
        assertEquals("2017年雜誌列表", spinner.getItemAtPosition(1));
        // 2018 first: mgz1804 (row 7) shows, mgz1712 (row 3) is hidden.
        assertShown(main, 7, true);
        // A hidden row is GONE and also sized to zero, as assertShown checks.
        assertShown(main, 3, false);
        spinner.setSelection(1);
        // After a year change, settle waits for row 3 to be laid out and visible, with a limit of
        // 5000.
        Phone.settle(() -> row(main, 3) != null && row(main, 3).itemView.getVisibility() == View.VISIBLE, 5000);
        assertShown(main, 7, false);

        assertEquals("互動英語 2018年4月號", text(main, R.id.new_mag_title_cht));
        assertEquals("2018年4月 第52期", text(main, R.id.new_mag_info));
        // The summary describes mgz1804 whichever year is selected.
        assertEquals("雜誌單期售價 : 150", text(main, R.id.new_mag_price));
        ImageView status = main.findViewById(R.id.btn_new_status);
        // getCreatedFromResId shows which resource the status drawable came from, here the buy
        // icon.
        assertEquals(R.mipmap.btn_status_buy, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aboutButtonAndNotBoughtIssueOpenDetailPopup() throws Exception {
        MainActivity main = shelf(false);
        View popup = main.findViewById(R.id.mag_pop_information);
        // The about button opens the popup for the newest issue.
        main.findViewById(R.id.btn_about_new).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("2018年4月 第52期", text(main, R.id.mag_information));
        assertEquals("互動英語 2018年4月號", text(main, R.id.mag_pop_title));
        main.findViewById(R.id.btn_close_pop).performClick();
        assertEquals(View.GONE, popup.getVisibility());

        row(main, 4).itemView.performClick(); // mgz1801, not bought
        // Tapping a row that has not been bought opens the same popup, filled with that row's
        // issue.
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("2018年1月 第49期", text(main, R.id.mag_information));
    }

    @Test
    public void freeIssueDownloadsInstallsAndOpensSectionList() throws Exception {
        MainActivity main = shelf(false);
        ((Spinner) main.findViewById(R.id.mag_list_spinner)).setSelection(1);
        Phone.settle(() -> row(main, 3) != null && row(main, 3).itemView.getVisibility() == View.VISIBLE, 5000);
        // Each label row 3 (mgz1712) is given as it changes.
        List<String> labels = new ArrayList<>();
        main.magAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                String label = label(main, 3);
                // Only changes starting at row 3 count, and a label is added only when it differs
                // from the last one; starting from "" means the first label is always added.
                if (start == 3 && !label.equals(labels.isEmpty() ? "" : labels.get(labels.size() - 1))) {
                    labels.add(label);
                }
            }
        });
        row(main, 3).itemView.performClick();
        Phone.settle(() -> shadowOf(main).peekNextStartedActivity() != null, 20000);

        // Three labels in order: loading, installing, then read this issue.
        assertEquals(Arrays.asList("讀取中...", "安裝中...", "閱讀本期"), labels);
        assertTrue(new File(main.getFilesDir(), "mag1712/section.js").exists());
        // Installing unpacks install.zip into section.js and then deletes the zip.
        assertFalse(new File(main.getFilesDir(), "mag1712/install.zip").exists());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SectionMain.class.getName(), next.getComponent().getClassName());
        assertEquals("1712", next.getStringExtra("magID"));
        assertEquals("mgz1712", next.getStringExtra("productID"));
        assertTrue(DiscoveryApplication.pathsByKey.isEmpty());
    }

    @Test
    public void secondDownloadWaitsAndFailedDownloadIsSetBack() throws Exception {
        // For a HamiPass user mgz1801..mgz1804 are free to download, but the server has no packages for them.
        MainActivity main = shelf(true);
        row(main, 4).itemView.performClick(); // mgz1801
        // The label changes as soon as the row is tapped, before any reply from the server.
        assertEquals("讀取中...", label(main, 4));
        main.findViewById(R.id.btn_new_status).performClick(); // mgz1804, while mgz1801 downloads
        Dialog wait = ShadowDialog.getLatestDialog();
        assertEquals("已有雜誌正在下載當中，請稍後。", message(wait));
        ((AlertDialog) wait).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits for the network-failure dialog; message returns "" when there is no dialog yet, so
        // the condition can be checked before one exists.
        Phone.settle(() -> message(ShadowDialog.getLatestDialog()).startsWith("請先確認您的網路連線正常"), 10000);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("下載失敗", ((TextView) failed.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
        // Closing sets the issue back to downloadable; nothing is left busy or on disk.
        assertEquals("下載本期", label(main, 4));
        assertTrue(DiscoveryApplication.pathsByKey.isEmpty());
        assertFalse(new File(main.getFilesDir(), "mag1801").exists());

        row(main, 4).itemView.performClick();
        // While a magazine download runs, the key "Download" maps to "MAG".
        assertEquals("MAG", DiscoveryApplication.pathsByKey.get("Download"));
        Phone.settle(() -> DiscoveryApplication.pathsByKey.isEmpty(), 10000);
    }

    /** Runs Splash against the server and opens the shelf it asks for, as the phone would. */
    private static MainActivity shelf(boolean hamiPass) throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash only asks for the shelf after talking to the server, so settle waits, up to
        // 30000, until it starts an activity.
        Phone.settle(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
        if (hamiPass) {
            // Written after Splash has finished but before follow builds MainActivity, so the
            // shelf reads it. commit writes synchronously, so it is stored before the next line
            // runs.
            splash.getSharedPreferences("setting", 0).edit().putString("isHamiPass", "hamipass").commit();
        }
        MainActivity main = Phone.follow(splash, MainActivity.class);
        // Row 7 is the one the tests check first; settle waits until it is laid out.
        Phone.settle(() -> row(main, 7) != null, 5000);
        return main;
    }

    private static MagAdapter.MagViewHolder row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.mag_list);
        // Returns null when the row is not laid out, which the settle conditions check for.
        return (MagAdapter.MagViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** The label the adapter gives the row now (bound into a fresh row, so no layout pass is needed). */
    private static String label(MainActivity main, int position) {
        // A fresh holder of view type 0 is created and bound to the position; it is never attached
        // to the list, so the label reflects the adapter's data at this moment.
        MagAdapter.MagViewHolder holder = main.magAdapter.createViewHolder(main.findViewById(R.id.mag_list), 0);
        main.magAdapter.bindViewHolder(holder, position);
        // The first child of the action button is its label.
        return ((TextView) holder.actionButton.getChildAt(0)).getText().toString();
    }

    private static void assertShown(MainActivity main, int position, boolean shown) {
        View item = row(main, position).itemView;
        assertEquals(shown ? View.VISIBLE : View.GONE, item.getVisibility());
        if (!shown) {
            // Hidden rows must also have zero width and height.
            assertEquals(0, item.getLayoutParams().height);
            assertEquals(0, item.getLayoutParams().width);
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        TextView view = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }
}
