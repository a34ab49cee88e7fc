package com.dorlavel.discovery.download;

import android.util.Log;

import com.dorlavel.discovery.DiscoveryApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads a magazine's install.zip into filesPath/mag<magId>/install.zip. The server is the
 * folder of DiscoveryApplication.apiUrl. A failed download leaves no zip behind.
 */
public class InstallDownloadTask extends ListenerTask<String> {
    private static final String TAG = "Download";

    private final String path;
    private final File zipFile;
    private final String token;
    private final String productId;

    public InstallDownloadTask(String magId, String token, DownloadListener listener, String filesPath, String productId) {
        // The server path and the local file both end in "/mag<id>/install.zip"; the local one
        // sits under filesPath.
        this("/mag" + magId + "/install.zip", new File(filesPath + "/mag" + magId + "/install.zip"),
                token, productId, listener);
    }

    /** Downloads server path (e.g. "/mag1803/install.zip") into zipFile. */
    InstallDownloadTask(String path, File zipFile, String token, String productId, DownloadListener listener) {
        super(listener);
        this.path = path;
        this.zipFile = zipFile;
        this.token = token;
        this.productId = productId;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = false;
        boolean writing = false;
        HttpURLConnection conn = null;
        try {
            // The base is apiUrl up to its last '/'. For example, "h/api/list" gives "h/api", so
            // the request becomes "h/api/mag1803/install.zip?...".
            String base = DiscoveryApplication.apiUrl.substring(0, DiscoveryApplication.apiUrl.lastIndexOf('/'));
            // Encoding keeps '&', '=' or spaces in the token or product id from breaking the
            // query.
            URL url = new URL(base + path + "?token=" + URLEncoder.encode(token, "UTF-8")
                    + "&productId=" + URLEncoder.encode(productId, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            // Returns before writing is set, so an existing zip at zipFile is left alone.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, url + " answered " + conn.getResponseCode());
                return false;
            }
            // This is -1 when the server sends no length; no progress is then shown until the
            // final 100.
            long length = conn.getContentLength();
            long done = 0;
            int percent = -1;
            zipFile.getParentFile().mkdirs();
            // Set before the file is opened, so a failure while opening or writing still removes
            // it.
            writing = true;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(zipFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Uses long arithmetic, and a percent is published only when it changes. For
                    // example, with a length of 200000, one 8192-byte read gives 4.
                    if (length > 0 && done * 100 / length != percent) {
                        percent = (int) (done * 100 / length);
                        publishProgress(percent);
                    }
                }
            }
            // A connection dropped before the announced length is a failure too.
            success = length < 0 || done == length;
            if (!success) {
                Log.d(TAG, url + " ended after " + done + " of " + length + " bytes");
            } else if (percent != 100) {
                publishProgress(100);
            }
        } catch (IOException e) {
            Log.d(TAG, "Download of " + path + " failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // A zip this task did not start writing (say, left by a failed unzip) stays as it is.
            if (!success && writing) {
                zipFile.delete();
                // Removes the folder too if nothing else is in it, so it does not look installed.
                zipFile.getParentFile().delete();
            }
        }
        return success;
    }
}
