package com.dorlavel.discovery;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Wraps a MediaPlayer for the lesson screens. It reports prepared, started, paused, completed,
 * released and progress ticks to its listener on the main thread, can play a time range, and
 * ignores calls the player is not ready for instead of throwing.
 */
public class MediaPlayerWrapper {

    /** Callbacks of the wrapper; implementers override only the ones they need. */
    public interface PlaybackListener {
        default void onPrepared(MediaPlayerWrapper player) { }
        default void onProgress(MediaPlayerWrapper player) { }
        default void onPaused(MediaPlayerWrapper player) { }
        default void onCompleted(MediaPlayerWrapper player) { }
        default void onStarted(MediaPlayerWrapper player) { }
        default void onReleased(MediaPlayerWrapper player) { }
    }

    /**
     * IDLE before prepare and again after stop, reset or an error; PREPARING during prepareAsync;
     * RELEASED is final and every later call is ignored.
     */
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    private static final int PREPARED = 2;
    private static final int RELEASED = 3;
    private static final int TICK_MS = 100;

    /** While set, a range started by playRange starts again from its beginning at its end. */
    public boolean loop;

    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlaybackListener listener;
    private int state = IDLE;
    private boolean hasSource;
    private boolean playing;
    private boolean playWhenPrepared;
    // The range being played; rangeEnd < 0 means none.
    private int rangeBegin;
    private int rangeEnd = -1;
    // A range asked for while preparing: begin, end, from.
    private int[] pendingRange;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The tick chain ends itself once paused or no longer prepared; start posts it again.
            if (state != PREPARED || !playing) {
                return;
            }
            int position = player.getCurrentPosition();
            if (rangeEnd >= 0 && position >= rangeEnd) {
                if (loop) {
                    player.seekTo(rangeBegin);
                    position = rangeBegin;
                } else {
                    rangeEnd = -1;
                    pause();
                    return;
                }
            }
            if (listener != null) listener.onProgress(MediaPlayerWrapper.this);
            int delay = TICK_MS;
            // Near the range end the next tick comes sooner: at 4950 with rangeEnd 5000 it waits
            // 50 ms instead of 100, and never less than 10 ms so it cannot spin.
            if (rangeEnd >= 0 && rangeEnd - position < delay) {
                delay = Math.max(rangeEnd - position, 10);
            }
            handler.postDelayed(this, delay);
        }
    };

    public MediaPlayerWrapper() {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only an async prepare is handled here; a synchronous prepare calls
                // onPreparedDone itself, and a reset or release while preparing changes the state
                // so a late callback is dropped.
                if (state == PREPARING) onPreparedDone();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (state != PREPARED) return;
                // The file ended before rangeEnd; while looping, the range restarts instead of
                // completing.
                if (loop && rangeEnd >= 0) {
                    player.seekTo(rangeBegin);
                    start();
                    return;
                }
                playing = false;
                rangeEnd = -1;
                handler.removeCallbacks(tick);
                if (listener != null) listener.onCompleted(MediaPlayerWrapper.this);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The player is unusable until reset; later calls are ignored.
                if (state != RELEASED) state = IDLE;
                hasSource = false;
                playing = false;
                handler.removeCallbacks(tick);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void reset() {
        if (state == RELEASED) return;
        handler.removeCallbacks(tick);
        player.reset();
        state = IDLE;
        hasSource = false;
        playing = false;
        playWhenPrepared = false;
        pendingRange = null;
        rangeEnd = -1;
    }

    public void setDataSource(Context context, String path) throws IOException {
        // An IllegalStateException from the player, as when the source is set after stop without
        // reset, is turned into an IOException.
        if (state != IDLE) return;
        try {
            player.setDataSource(path);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new IOException(e);
        }
        hasSource = true;
    }

    public void prepare() throws IOException {
        if (state != IDLE || !hasSource) return;
        player.prepare();
        onPreparedDone();
    }

    public void prepareAsync() {
        if (state != IDLE || !hasSource) return;
        state = PREPARING;
        player.prepareAsync();
    }

    public void setDisplay(SurfaceHolder holder) {
        if (state == RELEASED) return;
        player.setDisplay(holder);
    }

    /** Plays on from the current position, without any range. */
    public void play() {
        // Clears any range so a later tick does not pause at an old range end.
        rangeEnd = -1;
        if (state == PREPARING) {
            // A plain play replaces a range asked for while preparing.
            pendingRange = null;
            playWhenPrepared = true;
            return;
        }
        start();
    }

    public void resume() {
        play();
    }

    public void pause() {
        // Cancels a play or range still waiting for prepare, even when nothing is playing.
        playWhenPrepared = false;
        pendingRange = null;
        if (state != PREPARED || !playing) return;
        player.pause();
        playing = false;
        handler.removeCallbacks(tick);
        if (listener != null) listener.onPaused(this);
    }

    /** Stops playback; the player must be prepared again before it can play. */
    public void stop() {
        pause();
        // The source is kept, so prepare or prepareAsync makes the player playable again.
        if (state != PREPARED) return;
        player.stop();
        state = IDLE;
    }

    /** Releases the player; one still playing reports its pause first. */
    public void release() {
        if (state == RELEASED) return;
        // Pausing first makes a playing listener see onPaused before onReleased.
        pause();
        handler.removeCallbacks(tick);
        player.release();
        state = RELEASED;
        playing = false;
        if (listener != null) listener.onReleased(this);
    }

    public void seekTo(int position) {
        if (state == PREPARED) player.seekTo(position);
    }

    public int getDuration() {
        // 0 until prepared, so getRemainingTime is also 0 then.
        return state == PREPARED ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return state == PREPARED ? player.getCurrentPosition() : 0;
    }

    public int getRemainingTime() {
        return getDuration() - getCurrentPosition();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Seeks to from and plays until end, then pauses, or while loop is set goes back to begin.
     * Asked for while preparing, the range plays once prepared.
     */
    public void playRange(int begin, int end, int from) {
        if (state == PREPARING) {
            pendingRange = new int[]{begin, end, from};
            return;
        }
        if (state != PREPARED) return;
        rangeBegin = begin;
        rangeEnd = end;
        // from may differ from begin: playRange(1000, 5000, 3000) plays 3000 to 5000 first, then
        // loops over 1000 to 5000.
        player.seekTo(from);
        start();
    }

    private void onPreparedDone() {
        state = PREPARED;
        // The listener hears onPrepared before any waiting playback starts, so it can read the
        // duration first.
        if (listener != null) listener.onPrepared(this);
        if (pendingRange != null) {
            int[] range = pendingRange;
            pendingRange = null;
            playRange(range[0], range[1], range[2]);
        } else if (playWhenPrepared) {
            playWhenPrepared = false;
            start();
        }
    }

    private void start() {
        if (state != PREPARED) return;
        player.start();
        playing = true;
        if (listener != null) listener.onStarted(this);
        // Removing before posting keeps a single tick chain when start runs while already playing.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }
}
