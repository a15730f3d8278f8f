/*
 * Exercises two rules kept inside the network models. Work.availability decides from the device
 * flag, the geo restrictions and the configured region whether a work can be shown.
 * CyrelorPurchase.verifyReceipt must reject a receipt unless both key and signature check out. The
 * availability helper builds a Work that sets only the fields the rule reads.
 */
package com.cyrelor.base.net.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyrelor.base.Application;
import com.cyrelor.base.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** Rules the models carry: a work's availability and the receipt check. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Restrictions is created only when at least one list is given, so two nulls test a work with
     * no restrictions object at all, not one with empty lists.
     */
    private static Work.Availability availability(boolean forDevice, List<String> included, List<String> excluded) {
        Work work = new Work();
        work.availableForDevice = forDevice;
        if (included != null || excluded != null) {
            work.restrictions = new Restrictions();
            work.restrictions.includedGeos = included;
            work.restrictions.excludedGeos = excluded;
        }
        return work.availability();
    }

    @Test
    public void availabilityFollowsDeviceThenRegion() {
        // The region is global state on Application.config, and every case below is judged against
        // US; another region would flip the region results.
        Application.config.region = "US";
        List<String> us = Collections.singletonList("US");
        List<String> fr = Collections.singletonList("FR");
        assertEquals(Work.Availability.NOT_AVAILABLE, availability(false, null, null));
        assertEquals(Work.Availability.AVAILABLE, availability(true, null, null));
        // US listed in both included and excluded still comes out AVAILABLE, so a match in the
        // included list decides before the excluded list is consulted.
        assertEquals(Work.Availability.AVAILABLE, availability(true, us, us));
        assertEquals(Work.Availability.NOT_AVAILABLE_REGION, availability(true, fr, null));
        assertEquals(Work.Availability.NOT_AVAILABLE_REGION, availability(true, null, us));
        assertEquals(Work.Availability.AVAILABLE, availability(true, null, fr));
        // An empty included list gives NOT_AVAILABLE, not NOT_AVAILABLE_REGION, so it is treated
        // differently from a list that merely misses the region.
        assertEquals(Work.Availability.NOT_AVAILABLE, availability(true, Collections.emptyList(), null));
    }

    @Test
    public void verifyReceiptRefusesWithoutAValidKeyAndSignature() {
        CyrelorPurchase purchase = new CyrelorPurchase();
        String json = "{\"skuId\":\"w_3\"}";
        // The same signature is tried with the app's key and with a string that is not a key, and
        // the last case also has an empty signature; all three must return false rather than
        // throw.
        assertFalse(purchase.verifyReceipt("c2lnbmF0dXJl", Keys.receiptKey, json));
        assertFalse(purchase.verifyReceipt("c2lnbmF0dXJl", "bm90IGEga2V5", json));
        assertFalse(purchase.verifyReceipt("", "bm90IGEga2V5", json));
    }
}
