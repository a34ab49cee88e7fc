package com.dorlavel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlavel.mgz.live.R;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        server = Phone.serve();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchesListAndCoversDropsOutdatedIssueThenOpensShelf() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The last launch stored mgz1712 at version 0 (the server now has 1) and mgz1801 at 1.
        write(new File(files, "magazines.js"), "[{\"productId\":\"mgz1712\",\"version\":0,\"year\":2017,\"month\":12},"
                + "{\"productId\":\"mgz1801\",\"version\":1,\"year\":2018,\"month\":1}]");
        write(new File(files, "mag1712/section.js"), "[]");
        write(new File(files, "mag1801/section.js"), "[]");

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ProgressBar bar = splash.findViewById(R.id.loading_progress);
        Phone.settle(() -> bar.getProgress() == 100, 20000);
        assertEquals("載入進度 100%", ((TextView) splash.findViewById(R.id.loading_txt)).getText().toString());

        // The server's list replaced the stored one, and every cover is on the phone.
        String list = new String(Files.readAllBytes(new File(files, "magazines.js").toPath()), StandardCharsets.UTF_8);
        assertTrue(list.contains("\"mgz1804\""));
        for (String id : new String[] {"mgz1709", "mgz1710", "mgz1711", "mgz1712", "mgz1801", "mgz1802", "mgz1803", "mgz1804"}) {
            assertTrue(id, new File(files, "cover/" + id + ".jpg").length() > 0);
        }
        // Only the issue whose version rose lost its files.
        assertFalse(new File(files, "mag1712").exists());
        assertTrue(new File(files, "mag1801/section.js").exists());

        // The shelf opens only after the 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Phone.follow(splash, MainActivity.class);
    }

    @Test
    public void firstLaunchWithoutTheListSaysToCheckTheNetwork() throws Exception {
        server.stop();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        TextView text = splash.findViewById(R.id.loading_txt);
        Phone.settle(() -> text.getText().toString().equals("請確認您的網路連線正常"), 20000);
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void hamiPassSignInAsksTheServiceOnThisMachine() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Only another app name starts this task from onCreate; start it as that build would.
        Constructor<?> task = Class.forName(Splash.class.getName() + "$HamiPassAuthTask").getDeclaredConstructor(Splash.class);
        task.setAccessible(true);
        ((AsyncTask<String, ?, ?>) task.newInstance(splash)).execute();
        SharedPreferences setting = splash.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The stand-in's answer: a known user without a subscription.
        Phone.settle(() -> "notHamiPass".equals(setting.getString("isHamiPass", null)), 10000);
        assertEquals(1, server.count("/HamiPass/AuthCS"));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
