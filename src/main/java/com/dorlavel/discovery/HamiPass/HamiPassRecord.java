package com.dorlavel.discovery.HamiPass;

/**
 * Sends a HamiPass usage record (the same fields as AuthCS) to hamiPassUrl + "/Record". Runs on a
 * background thread; a failure is logged, never thrown.
 */
public class HamiPassRecord {

    public static void send() {
        // The answer is dropped; only the log shows whether the post got through.
        AuthCS.post("/Record");
    }
}
