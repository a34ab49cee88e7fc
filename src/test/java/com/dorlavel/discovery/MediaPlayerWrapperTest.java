package com.dorlavel.discovery;

import static com.dorlavel.discovery.Reader1712.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Range rules of the wrapper that the screens' tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest {

    private MediaPlayer player;

    /** A wrapper preparing (asynchronously, in prepareMs) a clip of duration ms. */
    private MediaPlayerWrapper wrapper(int duration, int prepareMs) throws Exception {
        // Every player made from here on reports this duration and takes prepareMs of looper time
        // to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(duration, prepareMs));
        // Keeps the last MediaPlayer created, so the asserts can check the player itself as well
        // as the wrapper.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
        wrapper.setDataSource(RuntimeEnvironment.getApplication(), "/clip.mp3");
        wrapper.prepareAsync();
        return wrapper;
    }

    @Test
    public void aRangeAskedWhilePreparingPlaysOncePrepared() throws Exception {
        // The page screen asks for its range 300 ms after prepareAsync; a slower file is still preparing.
        MediaPlayerWrapper wrapper = wrapper(60000, 500);
        wrapper.playRange(2000, 3000, 2000);
        // 300 ms in, the 500 ms prepare is still running, so nothing plays yet.
        idle(300);
        assertFalse(player.isPlaying());
        idle(300);
        assertTrue(wrapper.isPlaying());
        assertTrue(player.isPlaying());
        // Preparing ends at 500 ms and the range starts at 2000; 100 ms later the position is
        // about 2100.
        assertEquals(2100, player.getCurrentPosition(), 50);
        idle(1000);
        assertFalse(player.isPlaying());
        // It stops at the range end, 3000, rather than running on through the 60 s clip.
        assertEquals(3000, player.getCurrentPosition(), 50);

        // A pause while preparing drops the range.
        wrapper = wrapper(60000, 500);
        wrapper.playRange(2000, 3000, 2000);
        wrapper.pause();
        idle(1000);
        assertFalse(wrapper.isPlaying());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aRangePastTheClipEndCompletesOrLoops() throws Exception {
        // A page action without MTC plays 0..9999, longer than a 5 s clip.
        MediaPlayerWrapper wrapper = wrapper(5000, 0);
        // Lets the zero-delay prepare finish before the range is asked for.
        idle(10);
        wrapper.playRange(1000, 9999, 1000);
        // Starting at 1000, the 5000 ms clip reaches its end after 4000 ms, long before 9999.
        idle(4500);
        assertFalse(wrapper.isPlaying());
        assertFalse(player.isPlaying());

        // With loop set, the clip's end starts the range again from its beginning.
        wrapper = wrapper(5000, 0);
        idle(10);
        wrapper.loop = true;
        wrapper.playRange(1000, 9999, 1000);
        idle(4500);
        assertTrue(wrapper.isPlaying());
        assertTrue(player.isPlaying());
        // The clip ends at 4000 ms; the last 500 ms play again from the range start, 1000 + 500 =
        // about 1500.
        assertEquals(1500, player.getCurrentPosition(), 150);
    }
}
