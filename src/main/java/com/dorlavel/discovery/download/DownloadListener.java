package com.dorlavel.discovery.download;

/**
 * Told about a download or unzip task, on the UI thread: onTaskStart when it starts, onProgress
 * with a percentage as it goes, onFinish once at the end.
 */
public interface DownloadListener {
    void onProgress(int progress);

    void onTaskStart();

    /**
     * Not called for a cancelled task, because AsyncTask then skips onPostExecute.
     */
    void onFinish(boolean success);
}
