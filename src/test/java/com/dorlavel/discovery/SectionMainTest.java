/*
 * Robolectric tests drive SectionMain, the section list of issue 1712, and check its rows against
 * the files on disk. setUp resets Phone and copies the stub install folder into files/mag1712.
 * Each test may then add section folders or a ContentServer, and checks row buttons, confirmation
 * dialogs, files, the Interactive intent a row starts, and the static maps DiscoveryApplication
 * keeps. open builds the screen with the extras it reads, view drains the looper before reading a
 * row, confirm checks and accepts the latest dialog, and assertOpens checks the intent that opens
 * a section. tearDown stops the server only when a test started one.
 */
package com.dorlavel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlavel.discovery.Object.Section.DownloadStatus;
import com.dorlavel.discovery.model.LessonState;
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The section list of issue 1712: states from the files, download, unzip, open and delete. */
@RunWith(RobolectricTestRunner.class)
public class SectionMainTest {
    /**
     * Stays null unless a test calls Phone.serve, which is why tearDown checks it.
     */
    private ContentServer server;
    private File mag;

    @Before
    public void setUp() throws IOException {
        Phone.reset();
        mag = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mag1712");
        // Only the install content is copied here, so no section folder exists until a test adds
        // one.
        Phone.copy(new File("stubs/content/mag1712/install"), mag);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static SectionMain open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SectionMain.class)
                .putExtra("magID", "1712").putExtra("productID", "mgz1712")
                .putExtra("token", "Free").putExtra("infoTitle", "2017年12月 第48期");
        return Robolectric.buildActivity(SectionMain.class, intent).setup().get();
    }

    /** The view id of row (0: S1, 1: S2), once the list has redrawn. */
    private static View view(SectionMain screen, int row, int id) {
        // Status changes redraw the list, so pending looper work must run before a row is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.section_list);
        // Row 0 is S1 and row 1 is S2. A row that is not laid out makes this throw instead of
        // returning null.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    private static boolean shown(SectionMain screen, int row, int id) {
        return view(screen, row, id).getVisibility() == View.VISIBLE;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Checks the latest dialog's message and taps its positive button. */
    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog passes the button click on through the main looper, so the looper is drained
        // before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpens(Intent intent, String modeType, String mode, String sectionId) {
        assertEquals(Interactive.class.getName(), intent.getComponent().getClassName());
        assertEquals(modeType, intent.getStringExtra("MODETYPE"));
        assertEquals(mode, intent.getStringExtra("MODE"));
        assertEquals("1712", intent.getStringExtra("magID"));
        assertEquals(sectionId, intent.getStringExtra("sectionID"));
        // Sections always open at lesson "0", with the app's files directory as InternalPath.
        assertEquals("0", intent.getStringExtra("lessonIndex"));
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir().toString(), intent.getStringExtra("InternalPath"));
    }

    @Test
    public void showsStatesFromTheFilesAndOpensAndDeletesASection() throws IOException {
        // With only S1's folder present, S1 is read as Downloaded and S2 as None.
        Phone.copy(new File("stubs/content/mag1712/S1"), new File(mag, "S1"));
        SectionMain screen = open();
        assertEquals("2017年12月 第48期 / 內容列表",
                ((TextView) screen.findViewById(R.id.mag_infomation_title)).getText().toString());
        // S1's folder is there: Downloaded. S2's is not: None.
        assertTrue(shown(screen, 0, R.id.btn_read) && shown(screen, 0, R.id.btn_section_delete));
        assertFalse(shown(screen, 0, R.id.btn_download));
        assertTrue(shown(screen, 1, R.id.btn_download));
        assertFalse(shown(screen, 1, R.id.btn_read) || shown(screen, 1, R.id.btn_section_delete));

        view(screen, 0, R.id.btn_read).performClick();
        // S1 opens in MAG mode on its pages.
        assertOpens(shadowOf(screen).getNextStartedActivity(), "MAG", "Page", "1");

        view(screen, 0, R.id.btn_section_delete).performClick();
        confirm("確定刪除此單元內容？（刪除後，您隨時可以重新下載安裝。）");
        // Confirming deletes S1's folder, and its row goes back to offering Download.
        assertFalse(new File(mag, "S1").exists());
        assertTrue(shown(screen, 0, R.id.btn_download));
        assertFalse(shown(screen, 0, R.id.btn_read));
    }

    @Test
    public void downloadsUnzipsAndOpensASection() throws Exception {
        // The server stays up until tearDown.
        server = Phone.serve();
        SectionMain screen = open();
        // Every status change redraws the whole list: note S2's states as they come.
        LessonState s2 = screen.sectionItems.get(1);
        List<Enum> states = new ArrayList<>();
        ((RecyclerView) screen.findViewById(R.id.section_list)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        // Records a state only when it differs from the last one recorded, and
                        // skips Waiting. Repeated redraws in the same state add nothing, so the
                        // list comes out as Downloading, Unziping, Downloaded.
                        if (s2.state != DownloadStatus.Waiting && (states.isEmpty() || states.get(states.size() - 1) != s2.state)) {
                            states.add(s2.state);
                        }
                    }
                });

        view(screen, 1, R.id.btn_download).performClick();
        confirm("確定下載安裝此單元內容？");
        // When the download ends the screen opens the section by itself, so a started activity
        // marks the end of the whole sequence; 20000 is the limit passed to settle.
        Phone.settle(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000);

        assertEquals(Arrays.asList(DownloadStatus.Downloading, DownloadStatus.Unziping, DownloadStatus.Downloaded), states);
        assertTrue(new File(mag, "S2/Video/L1.mp4").exists());
        // The zip is removed once it has been unpacked.
        assertFalse(new File(mag, "S2/S2.zip").exists());
        assertTrue(shown(screen, 1, R.id.btn_read));
        assertOpens(shadowOf(screen).getNextStartedActivity(), "VIDEO", "Video", "2");
        // No entry is left in pathsByKey after a successful download.
        assertTrue(DiscoveryApplication.pathsByKey.isEmpty());
    }

    @Test
    public void refusesASecondDownloadAndReportsAFailedOne() throws Exception {
        // A server that takes the connection and never answers, until it is stopped.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort();
        ServerSocket silent = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        try {
            SectionMain screen = open();
            View s1Download = view(screen, 0, R.id.btn_download);
            view(screen, 1, R.id.btn_download).performClick();
            confirm("確定下載安裝此單元內容？");

            // A second download is refused while S2's is still running.
            s1Download.performClick();
            AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("其他單元仍在下載中，請稍後。", text(refused, android.R.id.message));
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // S1's install left its zip: reading it removes S1, and its new download waits too.
            Phone.copy(new File("stubs/content/mag1712/S1"), new File(mag, "S1"));
            new File(mag, "S1/S1.zip").createNewFile();
            SectionMain again = open();
            view(again, 0, R.id.btn_read).performClick();
            confirm("下載安裝程序失敗，請重新下載安裝。");
            // Confirming the failure sets S1 back to None.
            assertEquals(DownloadStatus.None, again.sectionItems.get(0).state);
            // The reinstall dialog is kept so settle can wait for a newer dialog to replace it.
            AlertDialog reinstall = (AlertDialog) ShadowDialog.getLatestDialog();

            // Closing the socket drops the pending connection, so S2's download fails and its
            // failure dialog appears.
            silent.close();
            Phone.settle(() -> ShadowDialog.getLatestDialog() != reinstall, 20000);
            AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("下載失敗", text(failed, R.id.alertTitle));
            // The failed task is gone before the dialog is closed.
            assertTrue(DiscoveryApplication.sectionDownloads.isEmpty());
            // The first screen still shows S2 as downloadable, and no S2 folder is left on disk.
            assertTrue(shown(screen, 1, R.id.btn_download));
            assertFalse(new File(mag, "S2").exists());
            assertTrue(DiscoveryApplication.pathsByKey.isEmpty());
        } finally {
            // Runs even when an assertion fails earlier, so the port is always released for later
            // tests.
            silent.close();
        }
    }
}
