/*
 * Robolectric tests open section 2 of issue 1712 in Interactive through Reader1712.open, either in
 * VIDEO or in AUDIO mode. They drive the VideoFragment in R.id.interactive_content with clicks and
 * move playback time forward with Reader1712.idle, given in milliseconds. Every test builds its
 * own activity, and there is no setup or teardown in this class. The checks cover: play and pause
 * buttons, the selected dialogue line and subtitle as time passes, the language cycle, the word
 * popup and its clip, full screen, line replay, and lesson choice. Reader1712.lastPlayer supplies
 * the newest player and plays tells which file it has; adapter and row reach the fragment's
 * VideoContentAdapter and a laid-out dialogue row.
 */
package com.dorlavel.discovery;

import static com.dorlavel.discovery.Reader1712.idle;
import static com.dorlavel.discovery.Reader1712.lastPlayer;
import static com.dorlavel.discovery.Reader1712.plays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavel.discovery.adapter.VideoContentAdapter;
import com.dorlavel.discovery.fragments.VideoFragment;
import com.dorlavel.mgz.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Section 2 of issue 1712: the video lessons with their lines, subtitles and dictionary. */
@RunWith(RobolectricTestRunner.class)
public class ReaderVideoTest {

    @Test
    public void playPauseAndTheLineFollowingPlayback() throws Exception {
        Interactive activity = Reader1712.open(2, "VIDEO");
        View play = activity.findViewById(R.id.btn_video_play);
        View pause = activity.findViewById(R.id.btn_video_pause);
        TextView subtitle = activity.findViewById(R.id.subTitle);

        play.performClick();
        idle(500);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(0, adapter(activity).getSelectedPosition());
        assertEquals("The plane will take off at noon.", subtitle.getText().toString());

        idle(4000);
        assertEquals(1, adapter(activity).getSelectedPosition());
        assertEquals("Please show your passport at the gate.", subtitle.getText().toString());

        pause.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        assertFalse(lastPlayer().isPlaying());

        // Played to its end, the clip shows Play again.
        play.performClick();
        // 60000 ms runs well past the clip, and completion must bring Play back.
        idle(60000);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
    }

    @Test
    public void leavingTheVideoAndComingBackLetsItPlayAgain() throws Exception {
        Interactive activity = Reader1712.open(2, "VIDEO");
        View dictionary = activity.findViewById(R.id.btn_dictionary);
        // Into the dictionary while playing and back: the new video player shows Play.
        activity.findViewById(R.id.btn_video_play).performClick();
        idle(500);
        // Two clicks go into the dictionary and back out. The video gets a new player that is not
        // playing, so Play shows even though the old player had been playing.
        dictionary.performClick();
        dictionary.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_video_play).getVisibility());

        // From the dictionary to the terms and back to the video, which plays.
        dictionary.performClick();
        // Term tab, video tab, then Play, each followed by 500 ms of playback time; the player
        // created last must end up playing.
        for (int mode : new int[] {R.id.mode_term, R.id.mode_video, R.id.btn_video_play}) {
            activity.findViewById(mode).performClick();
            idle(500);
        }
        assertTrue(lastPlayer().isPlaying());
    }

    @Test
    public void anAudioSectionWithoutPagesHasNoBookButton() throws Exception {
        Interactive activity = Reader1712.open(2, "AUDIO");
        // In AUDIO mode, section 2 has no pages, so the book mode button is removed from the
        // layout, not just hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.mode_book).getVisibility());
    }

    @Test
    public void translationCyclesEnTwBoth() throws Exception {
        Interactive activity = Reader1712.open(2, "VIDEO");
        View translate = activity.findViewById(R.id.btn_translate);
        TextView subtitle = activity.findViewById(R.id.subTitle);

        translate.performClick();
        assertEquals("TW", adapter(activity).getLanguage());
        activity.findViewById(R.id.btn_video_play).performClick();
        idle(500);
        assertEquals("飛機將在中午起飛。", subtitle.getText().toString());

        translate.performClick();
        assertEquals("TWandEN", adapter(activity).getLanguage());
        idle(4000);
        assertEquals("Please show your passport at the gate.\n請在登機門出示您的護照。", subtitle.getText().toString());

        translate.performClick();
        assertEquals("EN", adapter(activity).getLanguage());
        idle(4000);
        assertEquals("Have a nice flight.", subtitle.getText().toString());
    }

    // Real text measuring, so the tap lands on the word.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void dictionaryShowsTheTappedWordWithItsNestedEntry() throws Exception {
        Interactive activity = Reader1712.open(2, "VIDEO");
        activity.findViewById(R.id.btn_dictionary).performClick();
        idle(100);
        MediaPlayer dictionary = lastPlayer();
        // Opening the dictionary creates a player on Dic.mp3; it is kept to check later that Play
        // does not start it and a tapped word does.
        assertTrue(plays(dictionary, "Dic.mp3"));
        // Play leaves the dictionary clip alone.
        activity.findViewById(R.id.btn_video_play).performClick();
        idle(100);
        assertFalse(dictionary.isPlaying());

        // "flight" is characters 12..18 of line 3, "Have a nice flight."
        TextView line = row(activity, 2).findViewById(R.id.dia_en);
        Layout layout = line.getLayout();
        // "flight" spans characters 12 to 17 of "Have a nice flight.". The x value is the midpoint
        // between the left edges of characters 14 and 15, plus the padding that turns layout
        // coordinates into view coordinates.
        float x = line.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(14) + layout.getPrimaryHorizontal(15)) / 2;
        // Vertical middle of the first layout line, which is where the word sits.
        float y = line.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        // Kept so the test can show that tapping a word does not change the chosen line.
        int selected = adapter(activity).getSelectedPosition();
        Reader1712.tap(line, x, y);
        idle(100);

        List<String> shown = new ArrayList<>();
        // Collects the text of every TextView in the latest popup; the popup must hold the tapped
        // word and the nested entries.
        for (TextView t : Reader1712.all(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), TextView.class)) {
            shown.add(t.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("flight"));
        assertTrue(shown.toString(), shown.contains("take off"));
        assertTrue(shown.toString(), shown.contains("plane"));
        // The word's own clip plays from the dictionary audio.
        assertTrue(dictionary.isPlaying());
        // The dictionary player is expected near 6000 ms, with a tolerance of 150 ms that covers
        // the 100 ms idled after the tap.
        assertEquals(6000, dictionary.getCurrentPosition(), 150);
        // The word's clip leaves the chosen line alone.
        assertEquals(selected, adapter(activity).getSelectedPosition());

        // Translate goes back to the video and lets the dictionary clip go.
        activity.findViewById(R.id.btn_translate).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(dictionary).getState());
    }

    @Test
    public void fullScreenAndBackRestoresTheVideoSize() throws Exception {
        Interactive activity = Reader1712.open(2, "VIDEO");
        View surface = activity.findViewById(R.id.surface_view);
        // The height is read before the two toggles so it can be compared after full screen has
        // been left again.
        int height = surface.getLayoutParams().height;
        activity.findViewById(R.id.btn_full_screen).performClick();
        activity.findViewById(R.id.btn_full_screen).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        assertEquals(height, surface.getLayoutParams().height);
    }

    @Test
    public void replayLoopsTheChosenLine() throws Exception {
        Interactive activity = Reader1712.open(2, "VIDEO");
        activity.findViewById(R.id.btn_replay).performClick();
        row(activity, 0).performClick();
        MediaPlayer player = lastPlayer();

        // Line 1 is 0-4000: past its end it starts again instead of pausing.
        idle(5000);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 4000);
    }

    @Test
    public void choosingALessonLoadsItsLines() throws Exception {
        Interactive activity = Reader1712.open(2, "VIDEO");
        // Two of the section's three lessons have lines: there is a choice.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_lesson).getVisibility());
        activity.findViewById(R.id.btn_lesson).performClick();
        ViewGroup lessons = activity.findViewById(R.id.lesson_list_layout);
        // The section has three lessons, but only the two with lines are listed, so child 1 is
        // lesson 2.
        assertEquals(2, lessons.getChildCount());
        lessons.getChildAt(1).performClick();
        idle(500);

        TextView first = row(activity, 0).findViewById(R.id.dia_en);
        assertEquals("The museum opens at nine.", first.getText().toString());
        assertTrue(plays(lastPlayer(), "S2/Video/L2.mp4"));
        // The video view is handed lesson 2's explanation audio.
        assertTrue(VideoFragment.explAudioPath.endsWith("mag1712/S2/Audio/fast/L2.mp3"));
    }

    private static VideoContentAdapter adapter(Interactive activity) {
        // The fragment in interactive_content is cast to VideoFragment, and its adapter field is
        // read directly.
        return ((VideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.interactive_content)).adapter;
    }

    private static View row(Interactive activity, int position) {
        RecyclerView list = activity.findViewById(R.id.dia_content);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // turns into a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
