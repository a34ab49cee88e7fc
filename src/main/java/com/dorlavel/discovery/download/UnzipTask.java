/*
 * Extracts every entry of a zip into the zip's own folder on a background thread, creating folders
 * as needed, and reports the share of entries written so far through ListenerTask. Any I/O error,
 * or an entry that resolves outside the folder, ends the task with false and leaves the files
 * already written and the zip in place; success also needs the zip deleted afterwards.
 */
package com.dorlavel.discovery.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks folder/zipName into folder, subfolders included, and deletes the zip when every entry
 * is out: callers read a missing zip as "installed". Progress is the share of entries done.
 */
public class UnzipTask extends ListenerTask<Void> {
    private static final String TAG = "Unzip";

    private final String zipName;
    private final String folder;

    public UnzipTask(String zipName, String folder, DownloadListener listener) {
        super(listener);
        this.zipName = zipName;
        this.folder = folder;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File dir = new File(folder);
        File zip = new File(dir, zipName);
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The trailing separator keeps a sibling folder whose name merely starts with the same
            // text from passing the prefix check below.
            String dirPath = dir.getCanonicalPath() + File.separator;
            int total = zipFile.size();
            int count = 0;
            int percent = -1;
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(dir, entry.getName());
                // Entry names that climb out with .. resolve outside dirPath and abort the whole
                // unzip.
                if (!file.getCanonicalPath().startsWith(dirPath)) throw new IOException("Bad entry " + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                count++;
                // With 3 entries this publishes 33, 66 and 100; total cannot be 0 here because the
                // loop only runs when there are entries.
                if (count * 100 / total != percent) {
                    percent = count * 100 / total;
                    publishProgress(percent);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Unzip of " + zip + " failed", e);
            return false;
        }
        // If the zip cannot be deleted the task reports failure even though every entry was
        // extracted.
        return zip.delete();
    }
}
