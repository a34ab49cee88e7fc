package com.dorlavel.discovery.HamiPass;

import android.os.Build;
import android.util.Log;

import com.dorlavel.discovery.DiscoveryApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the HamiPass service (DiscoveryApplication.hamiPassUrl) who the user is. Runs on a
 * background thread; a failure is logged, never thrown.
 */
public class AuthCS {
    private static final String APP_ID = "YOUR_HAMIPASS_APP_ID";

    /** Posts the sign-in form to AuthCS; returns the answer text, or null on failure. */
    public static String call() {
        // Answer text is returned as is; the caller parses it.
        return post("/AuthCS");
    }

    /** Posts the HamiPass form (service, app, OS and device) to hamiPassUrl + path. */
    static String post(String path) {
        String data = "serviceId=Z014&appId=" + APP_ID + "&os=" + Build.VERSION.RELEASE + "&device=" + Build.MODEL;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(DiscoveryApplication.hamiPassUrl + path).openConnection();
            // 15 s to connect and 10 s per read; a timeout is an IOException, so it ends in a null
            // return.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            // Turning on output makes HttpURLConnection send a POST.
            conn.setDoOutput(true);
            try (Writer out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                out.write(data);
            }
            StringBuilder answer = new StringBuilder();
            // getInputStream throws for an HTTP error status, so an error page also gives null.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are joined with '\n' and no trailing newline, so a one-line answer
                    // comes back unchanged.
                    if (answer.length() > 0) {
                        answer.append('\n');
                    }
                    answer.append(line);
                }
            }
            Log.d("HamiPass", path + " responds = " + answer);
            return answer.toString();
        } catch (IOException e) {
            Log.d("HamiPass", path + " error", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
