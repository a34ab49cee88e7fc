/*
 * Runs Splash and MainActivity under Robolectric against InAppBillingService and the content
 * server from Phone, then checks the labels, remarks and buy icon that result from the billing
 * inventory. start waits for Splash to launch MainActivity and for both inventory queries to log
 * completion, so every test asserts on a settled shelf. Purchases are added to InAppBillingService
 * before start so the queries see them.
 */
package com.dorlavel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.dorlavel.discovery.adapter.MagAdapter;
import com.dorlavel.discovery.model.CourseInfo;
import com.dorlavel.mgz.live.R;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** In-app purchases as the app joins them: Splash's and MainActivity's inventory queries, the buy button. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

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
    public void startMarksEveryIssueNotBought() throws Exception {
        MainActivity main = start();
        // Eight products are known; with nothing owned, each must have a None label and an empty
        // url.
        assertEquals(8, DiscoveryApplication.nameById.size());
        for (String id : DiscoveryApplication.nameById.values()) {
            assertEquals(id, "None", DiscoveryApplication.labelsByKey.get(id));
            assertEquals(id, "", DiscoveryApplication.urlsByKey.get(id));
        }
        // The shelf: every issue but the free one is not bought.
        List<String> labels = gridLabels(main);
        for (int i = 0; i < labels.size(); i++) {
            CourseInfo course = MainActivity.allMagazines.get(i);
            // An enabled course is the free issue and gets the first label with remark Free; every
            // other course gets the second label with remark None.
            assertEquals(course.name, course.enabled ? "免費試閱" : "本期內容", labels.get(i));
            assertEquals(course.name, course.enabled ? "Free" : "None", course.remark);
        }
        assertBuyButton(main);
    }

    @Test
    public void ownedPurchaseWithBadSignatureIsNotBought() throws Exception {
        // Registered as owned with a signature the test expects verification to reject, so mgz1804
        // must stay unbought.
        InAppBillingService.addOwnedPurchase(
                "{\"productId\":\"mgz1804\",\"purchaseState\":0,\"purchaseToken\":\"tok-1804\"}", "c2lnbmF0dXJl");
        MainActivity main = start();
        assertEquals("None", DiscoveryApplication.labelsByKey.get("mgz1804"));
        assertEquals("", DiscoveryApplication.urlsByKey.get("mgz1804"));
        assertEquals("None", main.lastMagazine.remark);
        assertBuyButton(main);
    }

    @Test
    public void buyButtonFailsAndNothingChanges() throws Exception {
        MainActivity main = start();
        List<String> before = gridLabels(main);
        // Copied so that later changes to the shared map cannot alter the snapshot.
        HashMap<String, String> labelsBefore = new HashMap<>(DiscoveryApplication.labelsByKey);

        main.findViewById(R.id.btn_new_status).performClick();
        Phone.settle(() -> true, 1000);

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("appBilling")) {
            // Any appBilling log containing Error purchasing counts.
            logged |= item.msg.contains("Error purchasing");
        }
        assertTrue("purchase failure logged", logged);
        // The failed purchase leaves the grid labels, the shared labels and the last magazine
        // exactly as before.
        assertEquals(before, gridLabels(main));
        assertEquals(labelsBefore, DiscoveryApplication.labelsByKey);
        assertEquals("None", main.lastMagazine.remark);
        assertBuyButton(main);
    }

    /** Splash (billing query, then the shelf) and MainActivity, until MainActivity's own query is done. */
    private MainActivity start() throws Exception {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Phone.settle(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
        MainActivity main = Phone.follow(splash, MainActivity.class);
        // Two completion logs: one from Splash's query and one from MainActivity's.
        Phone.settle(() -> count("Query inventory finished.") == 2, 10000);
        return main;
    }

    private static int count(String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("appBilling")) {
            if (item.msg.equals(message)) n++;
        }
        return n;
    }

    /** The grid's status label of each issue, as the adapter binds it. */
    private static List<String> gridLabels(MainActivity main) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < main.magAdapter.getItemCount(); i++) {
            // A fresh holder per position is bound directly, so the labels do not depend on which
            // rows the grid has laid out.
            MagAdapter.MagViewHolder holder = main.magAdapter.onCreateViewHolder(main.magList, 0);
            main.magAdapter.onBindViewHolder(holder, i);
            labels.add(((TextView) holder.actionButton.getChildAt(0)).getText().toString());
        }
        return labels;
    }

    private static void assertBuyButton(MainActivity main) {
        ImageView button = main.findViewById(R.id.btn_new_status);
        // Compared by the resource id the drawable was created from.
        assertEquals(R.mipmap.btn_status_buy, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
