/*
 * Robolectric tests drive PageActivity and VideoActivity for issue 1712 with clicks, then check
 * the views, the intents the activities start, and the data source of the newest shadow media
 * player. Before each test, install records the app's files directory, installs the issue through
 * Reader1712 and keeps its path, calls Phone.media, and registers a create listener so that
 * lastPlayer tracks the most recently created player. A test only builds a started activity when
 * its target has content; otherwise it just inspects the Intent. The private helpers build the
 * shared intent extras, compare data sources, drain the main looper, and find the list of the
 * newest window.
 */
package com.dorlavel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavel.mgz.live.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The reader of issue 1712: PageActivity and VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The app's files directory. It is sent as the InternalPath extra and expected back unchanged
     * in the intents the activities start.
     */
    private File files;
    /**
     * Path of the installed issue folder. Every expected media path is built from it, such as mag
     * + "/S2/Video/L1.mp4".
     */
    private String mag;
    /**
     * Replaced on every MediaPlayer creation, so it always holds the newest player. Tests copy it
     * into a local before a tab switch so they can check that the old player ended.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void install() throws IOException {
        files = RuntimeEnvironment.getApplication().getFilesDir();
        mag = Reader1712.install().getPath();
        Phone.media();
        // The listener is registered before any activity is built, so players created during setup
        // are captured too.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> lastPlayer = shadow);
    }

    @Test
    public void pageShowsCounterExplanationAndVideoButton() throws Exception {
        PageActivity page = Robolectric.buildActivity(PageActivity.class,
                intent(PageActivity.class, "MAG_AUDIO", "1").putExtra("MODE", "Page")).setup().get();
        TextView counter = page.findViewById(R.id.page_num);
        // The counter reads current/total. Section 1 starts at "1/2", and moving the pager to
        // index 1 must update it to "2/2" without any other call.
        assertEquals("1/2", counter.getText().toString());
        ((ViewPager) page.findViewById(R.id.page_panel)).setCurrentItem(1);
        assertEquals("2/2", counter.getText().toString());

        // The menu's first item is the explanation.
        page.findViewById(R.id.btn_menu).performClick();
        // The menu click posts its popup window; draining the looper lets it appear before
        // popupList searches the window roots.
        idle();
        popupList().performItemClick(null, 0, 0);
        View layout = page.findViewById(R.id.explanation_layout);
        View prev = page.findViewById(R.id.btn_prev_explan);
        View next = page.findViewById(R.id.btn_next_explan);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // On the first explanation step only Back is hidden.
        assertEquals(View.INVISIBLE, prev.getVisibility());
        // Steps 2 to 5: Back becomes visible from step 2 on, and Next is hidden only on step 5,
        // which makes it the last step.
        for (int step = 2; step <= 5; step++) {
            next.performClick();
            assertEquals(View.VISIBLE, prev.getVisibility());
            assertEquals(step == 5 ? View.INVISIBLE : View.VISIBLE, next.getVisibility());
        }
        prev.performClick();
        assertEquals(View.VISIBLE, next.getVisibility());
        page.findViewById(R.id.btn_close_explanation).performClick();
        // Closing the explanation uses GONE, not the INVISIBLE used for the step buttons.
        assertEquals(View.GONE, layout.getVisibility());

        // Section 1 has no lessons, so the started VideoActivity is only checked, not followed.
        page.findViewById(R.id.btn_back_video).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be read only once.
        Intent video = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("MAG_AUDIO", video.getStringExtra("MODETYPE"));
        assertEquals("1712", video.getStringExtra("magID"));
        assertEquals("1", video.getStringExtra("sectionID"));
        assertEquals("0", video.getStringExtra("lessonIndex"));
        assertEquals(files.toString(), video.getStringExtra("InternalPath"));
    }

    @Test
    public void videoTabsPageButtonPlaybackAndLessons() throws Exception {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                intent(VideoActivity.class, "NORMAL", "2").putExtra("lessonIndex", "0")).setup().get();
        idle();
        // The first tab shows the dialogue adapter and plays lesson 1's video.
        assertSame(video.diaAdapter, video.recyclerView.getAdapter());
        assertSource(mag + "/S2/Video/L1.mp4");

        // Each tab lets the player of the one before go.
        ShadowMediaPlayer before = lastPlayer;
        video.findViewById(R.id.btn_word).performClick();
        // State.END is what ShadowMediaPlayer reports after release, so the previous tab's player
        // has been let go.
        assertEquals(ShadowMediaPlayer.State.END, before.getState());
        assertSame(video.termAdapter, video.recyclerView.getAdapter());
        assertSource(mag + "/S2/Audio/terms/L1.mp3");
        before = lastPlayer;
        video.findViewById(R.id.btn_phrase).performClick();
        assertEquals(ShadowMediaPlayer.State.END, before.getState());
        assertSame(video.phraseAdapter, video.recyclerView.getAdapter());
        assertSource(mag + "/S2/Audio/phrase/L1.mp3");
        // The dictionary tab is reached from the video tab; it lists the dialogue.
        video.findViewById(R.id.btn_back_video).performClick();
        assertSource(mag + "/S2/Video/L1.mp4");
        video.findViewById(R.id.btn_dictionary).performClick();
        assertSame(video.diaAdapter, video.recyclerView.getAdapter());
        // The dictionary clip sits at the issue root, not inside the section folder.
        assertSource(mag + "/Dic.mp3");
        video.findViewById(R.id.btn_back_video).performClick();
        idle();

        // Playing on into 4000-8000 selects line 2 and shows its subtitle.
        video.findViewById(R.id.btn_video_play).performClick();
        // idleFor moves the looper clock forward: after 1000 ms the first line (index 0) is
        // selected, and at 1000 + 3500 = 4500 ms, inside 4000-8000, the second line is selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, video.diaAdapter.getSelectedPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(1, video.diaAdapter.getSelectedPosition());
        assertEquals("Please show your passport at the gate.",
                ((TextView) video.findViewById(R.id.subTitle)).getText().toString());

        // The lesson list opens lesson 2.
        video.findViewById(R.id.btn_lesson).performClick();
        ViewGroup lessons = video.findViewById(R.id.lesson_list_layout);
        lessons.getChildAt(1).performClick();
        // The second VideoActivity is the one started by the lesson click, obtained through
        // Phone.follow; it plays lesson 2's video.
        VideoActivity second = Phone.follow(video, VideoActivity.class);
        assertEquals("城市導覽", ((TextView) second.findViewById(R.id.VideoTitle)).getText().toString());
        assertSource(mag + "/S2/Video/L2.mp4");

        // The page button asks for the pages of this section (section 2 has none to show, so
        // the request is only checked).
        second.findViewById(R.id.btn_page_mode).performClick();
        Intent pages = shadowOf(second).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), pages.getComponent().getClassName());
        assertEquals("2", pages.getStringExtra("sectionID"));
        assertEquals("Page", pages.getStringExtra("MODE"));
    }

    @Test
    public void videoFullScreenAndBackRestoresThePanel() {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                intent(VideoActivity.class, "NORMAL", "2").putExtra("lessonIndex", "0")).setup().get();
        // Two clicks enter and then leave full screen; afterwards the panel must be back to full
        // width and wrapped height.
        video.findViewById(R.id.btn_full_screen).performClick();
        video.findViewById(R.id.btn_full_screen).performClick();
        ViewGroup.LayoutParams panel = video.findViewById(R.id.video_panel).getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, panel.height);
    }

    @Test
    public void readerWithoutTheSectionFileCloses() {
        // Without section.js the Interactive activity finishes itself during setup, which
        // isFinishing reveals.
        new File(mag, "section.js").delete();
        Interactive reader = Robolectric.buildActivity(Interactive.class,
                intent(Interactive.class, "VIDEO", "2").putExtra("lessonIndex", "0")).setup().get();
        assertTrue(reader.isFinishing());
    }

    private Intent intent(Class<?> cls, String modeType, String section) {
        // Every test gets MODETYPE, InternalPath, magID "1712" and sectionID from here; callers
        // add MODE or lessonIndex on top.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("MODETYPE", modeType)
                .putExtra("InternalPath", files.toString()).putExtra("magID", "1712").putExtra("sectionID", section);
    }

    private void assertSource(String path) {
        // The path also serves as the assertion message, so a failure names the expected file.
        // toDataSource builds the same form the shadow records for path sources.
        assertEquals(path, DataSource.toDataSource(path), lastPlayer.getDataSource());
    }

    private static void idle() {
        // Runs every task that is due now without moving the clock, unlike the idleFor calls
        // above.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the popup menu shown last (the newest window). */
    private static ListView popupList() throws Exception {
        // WindowManagerGlobal is not public API, so it is reached by reflection. The last of its
        // root names is taken as the newest window, the popup's.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object g = global.getMethod("getInstance").invoke(null);
        String[] names = (String[]) global.getMethod("getViewRootNames").invoke(g);
        View root = (View) global.getMethod("getRootView", String.class).invoke(g, names[names.length - 1]);
        return find(root, ListView.class);
    }

    private static <T> T find(View v, Class<T> cls) {
        // Depth-first search that checks the view itself before its children and returns the first
        // match, or null if nothing in the tree matches.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

}
