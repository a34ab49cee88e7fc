package com.dorlavel.discovery;

import android.app.Application;

import com.dorlavel.discovery.download.SectionDownloadTask;
import com.dorlavel.discovery.download.UnzipTask;
import com.dorlavel.mgz.live.R;

import java.util.HashMap;

/**
 * The app's Application. Holds the state the screens share while the app runs, and the server
 * addresses read from the string resources.
 */
public class DiscoveryApplication extends Application {
    /** Magazine id -> content version of the stored magazine list. */
    public static final HashMap<String, Integer> versionsByMagId = new HashMap<>();
    /** List index -> product id. */
    public static final HashMap<Integer, String> nameById = new HashMap<>();
    /** Product id -> purchase token. */
    public static final HashMap<String, String> urlsByKey = new HashMap<>();
    /** Product id -> status label ("Purchased" or "None"). */
    public static final HashMap<String, String> labelsByKey = new HashMap<>();
    /** "Download" or "Unzip" while such a job runs; empty when nothing runs. */
    public static final HashMap<String, String> pathsByKey = new HashMap<>();
    /** magId + sectionId -> running section download. */
    public static final HashMap<String, SectionDownloadTask> sectionDownloads = new HashMap<>();
    /** magId + sectionId -> running section unzip. */
    public static final HashMap<String, UnzipTask> sectionUnzips = new HashMap<>();
    public static final HashMap<String, String> stringValues = new HashMap<>();

    /** Address of the magazine list; downloads are fetched from the same folder. */
    public static String apiUrl;
    /** Base address of the HamiPass service. */
    public static String hamiPassUrl;

    /**
     * The maps are static, so they live as long as the process rather than any activity, and are
     * empty again after the process restarts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Both addresses stay null until onCreate runs; AuthCS appends a path to hamiPassUrl, so a
        // call before this would post to an address beginning with "null".
        apiUrl = getString(R.string.api_url);
        hamiPassUrl = getString(R.string.hamipass_url);
    }
}
