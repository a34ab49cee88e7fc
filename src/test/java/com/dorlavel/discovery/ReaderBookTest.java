package com.dorlavel.discovery;

import static com.dorlavel.discovery.Reader1712.idle;
import static com.dorlavel.discovery.Reader1712.lastPlayer;
import static com.dorlavel.discovery.Reader1712.plays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavel.discovery.fragments.LessonPageFragment;
import com.dorlavel.mgz.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Section 1 of issue 1712 read as a book: pages and their tap-to-play regions. */
@RunWith(RobolectricTestRunner.class)
public class ReaderBookTest {

    @Test
    public void pageCounterFollowsThePager() throws Exception {
        Interactive activity = Reader1712.open(1, "MAG");
        TextView counter = activity.findViewById(R.id.page_num);
        assertEquals("1/2", counter.getText().toString());

        ((ViewPager) activity.findViewById(R.id.page_panel)).setCurrentItem(1);
        // The page change reaches the counter through posted work, which this looper time lets
        // run.
        idle(500);
        assertEquals("2/2", counter.getText().toString());
    }

    @Test
    public void tapInARegionPlaysItsRange() throws Exception {
        Interactive activity = Reader1712.open(1, "MAG");
        View page = pageView(activity, 0);

        // Action 1 (MTC 2000-6000), region x 50-550, y 100-200 of the 600x800 page.
        tap(page, 300, 150);
        MediaPlayer player = lastPlayer();
        assertTrue(plays(player, "S1/Audio/p1a.mp3"));
        // 400 ms after the tap the range has been playing a short while: near 2000 here, and near
        // 0 + 100 for the action below.
        idle(400);
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition(), 150);
        // 4000 ms more passes the range end, 6000, where it stops.
        idle(4000);
        assertFalse(player.isPlaying());
        assertEquals(6000, player.getCurrentPosition(), 50);

        // Action 2 has no MTC: it plays 0..9999.
        tap(page, 300, 350);
        player = lastPlayer();
        assertTrue(plays(player, "S1/Audio/p1b.mp3"));
        idle(400);
        assertTrue(player.isPlaying());
        assertEquals(100, player.getCurrentPosition(), 150);
        // The one-minute clip stops at 9999, the default end, not at its own end.
        idle(10000);
        assertFalse(player.isPlaying());
        assertEquals(9999, player.getCurrentPosition(), 50);

        // The book goes away right after a tap: nothing is left to play.
        tap(page, 300, 150);
        player = lastPlayer();
        Fragment book = activity.getSupportFragmentManager().findFragmentById(R.id.interactive_content);
        // The book is removed within the 400 ms before the check, so a player that is still
        // playing would fail the test.
        activity.getSupportFragmentManager().beginTransaction().remove(book).commitNow();
        idle(400);
        assertFalse(player.isPlaying());
    }

    /** The view of page index, once its click regions are placed. */
    private static View pageView(Interactive activity, int index) {
        Fragment book = activity.getSupportFragmentManager().findFragmentById(R.id.interactive_content);
        for (Fragment f : book.getChildFragmentManager().getFragments()) {
            // Pages are matched by their index argument, because the pager can keep several page
            // fragments alive at once.
            if (f instanceof LessonPageFragment && f.getArguments().getInt("index") == index) {
                View view = f.getView();
                // Without placed regions a tap hits nothing, so this fails here rather than later
                // in the play asserts.
                assertTrue(((ViewGroup) view.findViewById(R.id.action_panel)).getChildCount() > 0);
                return view;
            }
        }
        throw new AssertionError("no page " + index);
    }

    /** Taps the page image at (x, y) in page pixels, scaled to the view as the page is. */
    private static void tap(View page, int x, int y) {
        View image = page.findViewById(R.id.page_img);
        // Regions are in page pixels of a 600x800 page; on an image 300 px wide, page x 300
        // becomes 150.
        Reader1712.tap(image, x * image.getWidth() / 600f, y * image.getHeight() / 800f);
    }
}
