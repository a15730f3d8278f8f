/*
 * Builds WorkDownloadTask and ItemController states by hand and checks the text of
 * WorkProgressButton and BundleButton for each state. Availability and release date decide the
 * free cases. SkuInfo entries for a paid work's SKU move its button from loading to a price to
 * restore. Content downloaded from the ContentServer and then a saved reading position move a free
 * work to Read and then Resume. BundleButton follows the same loading, price and owned order and
 * shows Download for an item that is not paid.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;
import com.cyrelor.base.ItemController;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.billing.BillingManager.SkuInfo;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.views.BundleButton;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** What the read/buy button of a work and the buy button of a bundle say, state by state. */
@RunWith(RobolectricTestRunner.class)
public class ButtonStatesTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The SKU is the id with hyphens made underscores, so w-8 gives w_8; release is now plus whole
     * days of 86400000 ms, negative for the past.
     */
    private static Work work(String id, boolean paid, boolean availableForDevice, long releasedInDays) {
        Work work = new Work();
        work.id = id;
        work.paid = paid;
        work.skus.add(id.replace('-', '_'));
        work.availableForDevice = availableForDevice;
        work.released = new Date(System.currentTimeMillis() + releasedInDays * 86400000L);
        work.latestVersion = "1";
        return work;
    }

    private WorkDownloadTask task(Work work) {
        return new WorkDownloadTask(activity, new Handler(Looper.getMainLooper()), 0, work);
    }

    private String says(WorkDownloadTask task) {
        // A new button on each call, so nothing from an earlier bind affects the text.
        WorkProgressButton button = new WorkProgressButton(activity, null);
        button.bind(task);
        return button.getText().toString();
    }

    private static SkuInfo price(String sku, String price) throws Exception {
        // SkuDetails is parsed from JSON with only productId, type and price, and this SkuInfo has
        // details but no purchase.
        return new SkuInfo(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + price + "\"}"),
                null, null, true);
    }

    private static SkuInfo owned(String sku) {
        CyrelorPurchase purchase = new CyrelorPurchase();
        purchase.skuId = sku;
        // An owned SKU is the reverse: a purchase and no details.
        return new SkuInfo(null, null, purchase, true);
    }

    @Test
    public void theWorkButtonFollowsAvailabilityPurchasesAndTheDownload() throws Exception {
        assertEquals("Download", says(task(work("w-9", false, true, -30))));
        assertEquals("Unavailable", says(task(work("w-9", false, false, -30))));
        WorkDownloadTask upcoming = task(work("w-9", false, false, 30));
        // A work not yet released shows its release text from getRelease instead of Unavailable.
        assertEquals(upcoming.work.getRelease(), says(upcoming));

        WorkDownloadTask paid = task(work("w-8", true, true, -30));
        // A paid work with no SkuInfo yet shows Loading….
        assertEquals("Loading…", says(paid));
        paid.addPurchase("w_8", price("w_8", "$1.99"));
        assertEquals("$1.99", says(paid));
        paid.addPurchase("w_8", owned("w_8"));
        // A purchase put under the same SKU takes the place of the price, and the button offers
        // Restore.
        assertEquals("Restore", says(paid));

        // Stores are reset before the real download so state from the steps above does not count.
        Idle.freshStores();
        // Downloads the content of w-2 from the ContentServer and polls until it is complete.
        AssetSource.DownloadStatus status =
                WorkContentStore.getInstance().startDownload("w-2", ContentServer.start() + "content/w-2/");
        Idle.until(status::isComplete);
        assertEquals("Read", says(task(work("w-2", false, true, -30))));
        ReaderStore.getInstance(activity).saveLastRead("w-2", "p2", "p1", false);
        // With a saved position, the downloaded work says Resume instead of Read.
        assertEquals("Resume", says(task(work("w-2", false, true, -30))));
    }

    @Test
    public void theBundleButtonShowsLoadingThePriceOwnedOrDownload() throws Exception {
        Item paid = new Item();
        paid.paid = true;
        ItemController bundle = new ItemController(paid);
        BundleButton button = new BundleButton(activity, null);
        button.updateState(bundle);
        assertEquals("Loading…", button.getText().toString());
        // The button cannot be pressed while its price is still loading.
        assertFalse(button.isEnabled());
        bundle.put("b_1", price("b_1", "$3.99"));
        button.updateState(bundle);
        assertEquals("$3.99", button.getText().toString());
        bundle.put("b_1", owned("b_1"));
        button.updateState(bundle);
        assertEquals("Owned", button.getText().toString());

        // A new Item has paid false by default, so it needs no price and shows Download.
        button.updateState(new ItemController(new Item()));
        assertEquals("Download", button.getText().toString());
    }
}
