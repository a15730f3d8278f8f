/*
 * Tests SubscriptionStore, which records works only while its one subscription matches the app's
 * subscription SKU and is valid. The store is taken from Application after a single
 * UserSubscription is set. Adds and removes land asynchronously, so counts are polled with
 * Wait.until. The negative case has nothing to poll for and instead waits a fixed time before
 * comparing.
 */
package com.cyrelor.base.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrelor.base.Application;
import com.cyrelor.base.Wait;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionStoreTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();

    private SubscriptionStore storeWith(String sku, boolean valid) {
        app.setSubscriptions(new ArrayList<>(Collections.singletonList(new UserSubscription(sku, "", valid, "", "", 2))));
        // The store is read back from Application after the subscriptions are set, so it reflects
        // this one subscription.
        return app.getSubscriptions();
    }

    private static Work work(String id) {
        Work work = new Work();
        work.id = id;
        return work;
    }

    @Test
    public void subscribedUserCountsTheWorksAdded() throws Exception {
        SubscriptionStore store = storeWith(Application.properties.getSubscriptionSku(), true);
        assertTrue(store.isSubscribed());
        // Works from earlier tests may remain in the store, so counts are compared with the value
        // taken before adding.
        long before = store.countWorks();
        store.addWork(work("w-sub-1"));
        store.addWork(work("w-sub-2"));
        Wait.until(() -> store.countWorks() == before + 2);
        store.removeWork("w-sub-1");
        Wait.until(() -> store.countWorks() == before + 1);
    }

    @Test
    public void otherOrExpiredSubscriptionRecordsNothing() throws Exception {
        assertFalse(storeWith("other_sku", true).isSubscribed());
        SubscriptionStore store = storeWith(Application.properties.getSubscriptionSku(), false);
        assertFalse(store.isSubscribed());
        long before = store.countWorks();
        store.addWork(work("w-sub-3"));
        // No change is expected, so there is no condition to poll; the pause gives any write time
        // to land before the count is compared.
        Thread.sleep(200);
        assertEquals(before, store.countWorks());
    }
}
