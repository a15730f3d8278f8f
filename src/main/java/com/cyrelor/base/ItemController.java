/*
 * Keeps one item's SKU infos keyed by SKU and drives a purchase through a pluggable ItemLoader,
 * notifying observers after each change. A listener must be set before load does anything. Its
 * callback reports the purchased info, which put stores before onItemReady fires.
 */
package com.cyrelor.base;

import android.os.Handler;
import android.os.Looper;

import com.cyrelor.base.billing.BillingManager.SkuInfo;
import com.cyrelor.base.net.models.Item;

import java.util.HashMap;

/**
 * Purchase state of one item (a bundle): the SKU infos its billing loader found, and the purchase
 * request, which its ItemLoader carries out. Observers are notified on every change.
 */
public class ItemController extends ObserverBase {

    public final Item itemBundle;
    /**
     * True after clear() until the next put.
     */
    public boolean needsReload;
    private final HashMap<String, SkuInfo> skuInfos = new HashMap<>();
    private ItemLoader listener;

    public ItemController(Item itemBundle) {
        this.itemBundle = itemBundle;
    }

    public void setListener(ItemLoader listener) {
        this.listener = listener;
    }

    /**
     * Adding an info clears the reload flag that clear() sets.
     */
    public void put(String sku, SkuInfo info) {
        // A second info for the same SKU replaces the first.
        skuInfos.put(sku, info);
        needsReload = false;
        // Observable notifies only when the changed flag is set, hence setChanged before every
        // notifyObservers here.
        setChanged();
        notifyObservers();
    }

    public void clear() {
        skuInfos.clear();
        needsReload = true;
        setChanged();
        notifyObservers();
    }

    /**
     * Prefers an info with a purchase, then one with product details, or null.
     */
    public SkuInfo findBestItem() {
        return WorkDownloadTask.findOwnedPurchase(skuInfos.values());
    }

    /**
     * Asks the loader to buy the item. A purchase is stored and reported as ready on the main
     * thread; a failure or a cancelled flow only refreshes the observers.
     */
    public void load() {
        if (listener == null) {
            return;
        }
        listener.requestItem(this, new ItemCallback() {
            @Override
            public void onItem(final String sku, final SkuInfo info) {
                // Posted to the main looper because the loader may call back on another thread and
                // the observers are views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (info != null) {
                            put(sku, info);
                            // Checked again because the listener can be replaced or cleared before
                            // the posted runnable runs.
                            if (listener != null) {
                                listener.onItemReady();
                            }
                        } else {
                            setChanged();
                            notifyObservers();
                        }
                    }
                });
            }

            @Override
            public void onDone() {
                // onDone and onClear notify on whichever thread the loader calls them on, unlike
                // onItem.
                setChanged();
                notifyObservers();
            }

            @Override
            public void onClear() {
                setChanged();
                notifyObservers();
            }
        });
    }

    public interface ItemLoader {
        void requestItem(ItemController controller, ItemCallback callback);

        void onItemReady();
    }
}
