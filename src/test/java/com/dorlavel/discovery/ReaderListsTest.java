/*
 * Opens lesson 1 of section 2 of issue 1712 in video mode and checks the terms and phrases lists
 * and the text size setting. Each list's mode button shows its words and its own audio file, and
 * tapping row 1 plays that row's 3000 to 6000 ms range. Switching lists releases the previous
 * player. Choosing a size through the menu and its dialog stores an index in the "setting"
 * preferences and resizes the terms, phrases, dialogue and subtitle text. Reader1712 records every
 * MediaPlayer created, so lastPlayer gives the one the latest list made.
 */
package com.dorlavel.discovery;

import static com.dorlavel.discovery.Reader1712.idle;
import static com.dorlavel.discovery.Reader1712.lastPlayer;
import static com.dorlavel.discovery.Reader1712.plays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavel.mgz.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The terms and phrases of lesson 1 of issue 1712, and the text size setting. */
@RunWith(RobolectricTestRunner.class)
public class ReaderListsTest {

    @Test
    public void termsAndPhrasesListTheLessonAndPlayATappedRow() throws Exception {
        Interactive activity = Reader1712.open(2, "VIDEO");
        checkList(activity, R.id.mode_term, R.id.term_content, R.id.term_word,
                "S2/Audio/terms/L1.mp3", "take off", "passport");
        // Kept so that, after switching to phrases, the check below can see this player was
        // released.
        MediaPlayer terms = lastPlayer();
        checkList(activity, R.id.mode_phrase, R.id.phrase_content, R.id.phrase_word,
                "S2/Audio/phrase/L1.mp3", "show your passport", "have a nice flight");
        // Leaving the terms let their player go.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(terms).getState());
        // A phrase's row shows its explanation followed by its example.
        assertEquals("出示護照Please show your passport at the gate.",
                cell(activity, R.id.phrase_content, 0, R.id.phrase_express).getText().toString());
    }

    @Test
    public void textSizeIsStoredAndResizesTermsPhrasesAndVideo() throws Exception {
        Interactive activity = Reader1712.open(2, "VIDEO");
        activity.findViewById(R.id.mode_term).performClick();
        idle(500);
        // Before any setting, the term word is 20 sp.
        assertEquals(20, sp(cell(activity, R.id.term_content, 0, R.id.term_word)), 0.01);

        // Menu -> text size -> the third size (extra large).
        activity.findViewById(R.id.btn_menu).performClick();
        idle(100);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The first ListView in the popup is the menu, and item 0 opens the text size dialog.
        Reader1712.all(menu, ListView.class).get(0).performItemClick(null, 0, 0);
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 is the third size, and that index is what gets stored as setSize.
        dialog.getListView().performItemClick(null, 2, 2);
        idle(100);

        assertEquals(2, activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("setSize", -1));
        // One setting gives different sizes by view: terms and phrases go to 28 sp, while dialogue
        // lines and the subtitle go to 24 sp.
        assertEquals(28, sp(cell(activity, R.id.term_content, 0, R.id.term_word)), 0.01);
        activity.findViewById(R.id.mode_phrase).performClick();
        idle(500);
        assertEquals(28, sp(cell(activity, R.id.phrase_content, 0, R.id.phrase_word)), 0.01);
        activity.findViewById(R.id.mode_video).performClick();
        idle(500);
        assertEquals(24, sp(cell(activity, R.id.dia_content, 0, R.id.dia_en)), 0.01);
        assertEquals(24, sp(activity.findViewById(R.id.subTitle)), 0.01);
    }

    /** Opens a list with its mode button, checks its words, and taps row 1 (MTC 3000-6000). */
    private static void checkList(Interactive activity, int button, int list, int word, String audio, String... words) {
        activity.findViewById(button).performClick();
        idle(500);
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], cell(activity, list, i, word).getText().toString());
        }

        // Opening the list created a player for that list's audio file, so the latest player is
        // the one to check.
        MediaPlayer player = lastPlayer();
        assertTrue(plays(player, audio));
        ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(100);
        assertTrue(player.isPlaying());
        // 100 ms after starting at 3000 the position is about 3100; 3000 ms later it has stopped
        // at the range end, 6000.
        assertEquals(3100, player.getCurrentPosition(), 100);
        idle(3000);
        assertFalse(player.isPlaying());
        assertEquals(6000, player.getCurrentPosition(), 50);
    }

    private static TextView cell(Interactive activity, int list, int position, int id) {
        RecyclerView view = activity.findViewById(list);
        return view.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static float sp(TextView view) {
        // Converts the pixel size back to sp by dividing by the display's scaled density, so the
        // checks hold at any screen density.
        return view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
    }
}
