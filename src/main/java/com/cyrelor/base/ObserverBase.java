/*
 * An abstract Observable that adds nothing beyond two nested callback interfaces. Subclasses gain
 * addObserver and notifyObservers and share the callback types used by purchase requests and the
 * update dialog.
 */
package com.cyrelor.base;

import com.cyrelor.base.billing.BillingManager.SkuInfo;

import java.util.Observable;

/**
 * An Observable that views bind to (WorkDownloadTask, ItemController), with the callbacks of a
 * purchase request and of the update dialog.
 */
public abstract class ObserverBase extends Observable {

    /**
     * The answer to a purchase request: the purchased item, a failure (onDone) or a cancelled
     * flow (onClear).
     */
    public interface ItemCallback {
        void onItem(String sku, SkuInfo info);

        void onDone();

        void onClear();
    }

    /**
     * The update dialog's outcome: read (onRead), update (onUpdate) or dismissed (onDismiss).
     */
    public interface LoadCallback {
        void onRead();

        void onUpdate();

        void onDismiss();
    }
}
