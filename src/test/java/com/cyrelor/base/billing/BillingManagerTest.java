/*
 * Tests BillingManager's choice of SKU and its loading of product details and purchases through
 * ShadowBillingClient, with the content server providing the app config. Each load registers a
 * listener that stores the latest result in a field. It then waits until every requested SKU has
 * an entry.
 */
package com.cyrelor.base.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.cyrelor.base.Wait;
import com.cyrelor.base.Application;
import com.cyrelor.base.ObserverBase.ItemCallback;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.stubs.ContentServer;
import com.cyrelor.stubs.ShadowBillingClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** BillingManager over the Play billing stand-in: prices come back, nothing is owned or bought. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Written by the loader's listener and read by Wait's condition; null until the first result.
     */
    private BillingManager.SkuResult result;

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Clears BillingManager's cache so that each test loads its SKUs afresh.
        BillingManager.clearCache();
    }

    private BillingManager load(String... skus) throws InterruptedException {
        HashMap<String, HashSet<String>> ids = new HashMap<>();
        for (String sku : skus) {
            // Each SKU is requested as a group that holds only itself.
            ids.put(sku, new HashSet<>(List.of(sku)));
        }
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication(), ids);
        manager.registerListener(0, (loader, data) -> result = data);
        manager.startLoading();
        // The wait ends only when every requested SKU has an entry, not on the first result.
        Wait.until(() -> result != null && result.skuInfos != null && result.skuInfos.keySet().containsAll(List.of(skus)));
        return manager;
    }

    @Test
    public void theAppConfigOverridesAnSkuOrPicksOneByPrefix() {
        AppConfig served = Application.configHolder.appConfig;
        AppConfig config = new AppConfig();
        config.sku = new AppConfig.Sku();
        // An override for the id wins over the candidate list and comes back lower-cased:
        // "W_3_Sale" gives "w_3_sale".
        config.sku.override = Collections.singletonMap("w-3", "W_3_Sale");
        config.sku.prefix = List.of("promo_");
        Application.configHolder.appConfig = config;
        try {
            assertEquals("w_3_sale", BillingManager.normalizeSku("w-3", List.of("w_3", "promo_w_3")));
            // With a prefix configured, the candidate that starts with it is picked.
            assertEquals("promo_w_4", BillingManager.normalizeSku("w-4", List.of("w_4", "promo_w_4")));
            // When only the prefixed name is listed, the test expects the plain "w_4".
            assertEquals("w_4", BillingManager.normalizeSku("w-4", List.of("promo_w_4")));
        } finally {
            // Restored in finally so that a failed assertion cannot leave this config in place for
            // later tests.
            Application.configHolder.appConfig = served;
        }
        // With the served config back, the prefixed candidate is no longer chosen.
        assertEquals("w_4", BillingManager.normalizeSku("w-4", List.of("w_4", "promo_w_4")));
    }

    @Test
    public void aPaidWorkHasItsPriceAndNoPurchaseAndItsPurchaseFlowEndsCancelled() throws Exception {
        BillingManager manager = load("w_3");
        BillingManager.SkuInfo info = result.skuInfos.get("w_3");
        assertEquals("$1.99", info.productDetails.getPrice());
        assertFalse(info.hasPurchase());

        StringBuilder outcome = new StringBuilder();
        // The callbacks append distinct words, so the outcome string shows which one ran.
        manager.purchase(Robolectric.buildActivity(Activity.class).setup().get(), "w-3", List.of("w_3"), new ItemCallback() {
            @Override
            public void onItem(String sku, BillingManager.SkuInfo purchase) {
                outcome.append("item");
            }

            @Override
            public void onDone() {
                outcome.append("failed");
            }

            @Override
            public void onClear() {
                outcome.append("cancelled");
            }
        }, false);
        Wait.until(() -> outcome.length() > 0);
        // With nothing bought, the flow ends through onClear.
        assertEquals("cancelled", outcome.toString());
    }

    @Test
    public void aStorePurchaseCountsOnlyBeforeTheCutOffOrWithItsPayload() throws Exception {
        // Purchase takes the order JSON and a signature, which is empty here. Neither order
        // carries a payload, so only purchaseTime tells the two apart.
        ShadowBillingClient.addPurchase("inapp", new Purchase("{\"productId\":\"w_3\",\"purchaseToken\":\"t3\",\"purchaseTime\":1400000000000}", ""));
        ShadowBillingClient.addPurchase("inapp", new Purchase("{\"productId\":\"w_4\",\"purchaseToken\":\"t4\",\"purchaseTime\":1600000000000}", ""));
        load("w_3", "w_4");
        assertTrue(result.skuInfos.get("w_3").hasPurchase());
        // Only the earlier purchase counts.
        assertFalse(result.skuInfos.get("w_4").hasPurchase());
    }
}
