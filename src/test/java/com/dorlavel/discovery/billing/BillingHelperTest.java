package com.dorlavel.discovery.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.dorlavel.discovery.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    private Activity activity;

    @Before
    public void setUp() {
        InAppBillingService.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void onlyPurchasesSignedWithTheAppKeyAreOwned() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair mine = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        String json = "{\"productId\":\"mgz1804\",\"purchaseState\":0,\"purchaseToken\":\"tok-1804\"}";
        String signature = sign(mine, json);
        InAppBillingService.addOwnedPurchase(json, signature);
        // Same signature, JSON changed to claim another issue
        InAppBillingService.addOwnedPurchase(json.replace("mgz1804", "mgz1803"), signature);

        BillingInventory owned = query(mine);
        BillingPurchase purchase = owned.getPurchase("mgz1804");
        assertEquals("mgz1804", purchase.getSku());
        assertEquals("tok-1804", purchase.getToken());
        assertNull("tampered JSON", owned.getPurchase("mgz1803"));
        assertNull("other key", query(other).getPurchase("mgz1804"));
    }

    @Test
    public void resultOfAFlowItDidNotLaunchIsNotClaimed() {
        BillingHelper helper = new BillingHelper(activity, "");
        BillingResult[] result = new BillingResult[1];
        // The billing service refuses the buy intent, so no flow waits for a result.
        helper.launchPurchaseFlow(activity, "mgz1804", 10001, (r, p) -> result[0] = r, "payload");
        assertTrue(result[0].isFailure());
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));
    }

    private BillingInventory query(KeyPair keys) throws Exception {
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        BillingInventory[] inventory = new BillingInventory[1];
        new BillingHelper(activity, key).queryInventoryAsync((r, inv) -> inventory[0] = inv);
        Phone.settle(() -> inventory[0] != null, 10000);
        return inventory[0];
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }
}
