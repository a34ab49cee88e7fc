package com.dorlavel.discovery.download;

import android.os.AsyncTask;

/**
 * A task that tells its DownloadListener when it starts, each percentage it reaches, and whether
 * it succeeded.
 */
abstract class ListenerTask<Params> extends AsyncTask<Params, Integer, Boolean> {
    /**
     * Must not be null: every callback calls it, on the UI thread.
     */
    private final DownloadListener listener;
    private int progress = 0;

    ListenerTask(DownloadListener listener) {
        this.listener = listener;
    }

    /** The last percentage reported. */
    public int getProgress() {
        return progress;
    }

    @Override
    protected void onPreExecute() {
        listener.onTaskStart();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is read; both subclasses publish one percent at a time.
        progress = values[0];
        listener.onProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFinish(success);
    }
}
