/*
 * Loads the magazine list through MainActivity once per test, then opens My magazines and checks
 * it. With nothing bought, only the free 2017/12 issue is visible. Tapping that issue downloads it
 * from the local content server, unpacks it into the mag1712 folder and starts SectionMain with
 * the issue's extras. Tapping an issue not bought shows a details popup and starts nothing. Only
 * the download test starts the server, and tearDown stops it when it was started.
 */
package com.dorlavel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorlavel.mgz.live.R;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My magazines: the list of issues one has, downloading and opening one, details of the others. */
@RunWith(RobolectricTestRunner.class)
public class MyMagListTest {
    /**
     * Stays null unless a test starts the server; tearDown checks for that.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        // As in the app, MainActivity loads the list My magazines shows.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The list goes into the files folder before MainActivity is built, since building it is
        // what loads the list.
        Files.copy(new File("stubs/content/magazines.js").toPath(), new File(files, "magazines.js").toPath());
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static MyMagListActivity open() {
        // The idle lets the RecyclerView lay out its rows and run posted work before any row is
        // looked up.
        MyMagListActivity list = Robolectric.buildActivity(MyMagListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static View row(MyMagListActivity list, int index) {
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // so asking for such an index fails here with a NullPointerException.
        return list.magList.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void listsTheFreeIssueAndDownloadsInstallsAndOpensIt() throws Exception {
        server = Phone.serve();
        MyMagListActivity list = open();
        // Nothing is bought: of the eight issues only the free 2017/12 one shows.
        List<String> shown = new ArrayList<>();
        // Rows for issues not owned stay children of the list but are hidden, so only the visible
        // ones are collected.
        for (int i = 0; i < list.magList.getChildCount(); i++) {
            View item = list.magList.getChildAt(i);
            if (item.getVisibility() == View.VISIBLE) {
                shown.add(((TextView) item.findViewById(R.id.mag_name)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("2017年12月 第48期"), shown);

        // Adapter position 3 is the free 2017/12 issue; the download and unpacking run off the
        // main thread, so settle polls for up to 20 s until a started activity is queued.
        row(list, 3).performClick();
        Phone.settle(() -> shadowOf(list).peekNextStartedActivity() != null, 20000);
        File mag = new File(list.getFilesDir(), "mag1712");
        // After installing, the unpacked section.js is present and the downloaded install.zip has
        // been removed.
        assertTrue(new File(mag, "section.js").exists());
        assertFalse(new File(mag, "install.zip").exists());
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SectionMain.class.getName(), intent.getComponent().getClassName());
        assertEquals("1712", intent.getStringExtra("magID"));
        assertEquals("mgz1712", intent.getStringExtra("productID"));
        assertEquals("Free", intent.getStringExtra("token"));
        assertEquals("2017年12月 第48期", intent.getStringExtra("infoTitle"));
        // The download flow leaves no entries in this shared map, which Phone.reset had emptied.
        assertTrue(DiscoveryApplication.pathsByKey.isEmpty());
    }

    @Test
    public void tappingAnIssueNotBoughtShowsItsDetails() {
        MyMagListActivity list = open();
        assertEquals(View.GONE, list.popupLayout.getVisibility());
        row(list, 7).performClick();
        assertEquals(View.VISIBLE, list.popupLayout.getVisibility());
        assertEquals("2018年4月 第52期", list.information.getText().toString());
        assertEquals("互動英語 2018年4月號", list.popupTitle.getText().toString());
        assertEquals("Interactive English 2018/04", list.popupTitleEn.getText().toString());
        // peekNextStartedActivity does not consume the intent; null means the details tap started
        // no activity.
        assertTrue(shadowOf(list).peekNextStartedActivity() == null);
    }
}
