/*
 * Tracks one work's purchase, reading and download state for one list position, and gets the work
 * onto the device. startPurchase checks subscription work limits and availability. It then either
 * requests the work's script directly or asks the listener to run a purchase, whose result comes
 * back through an ItemCallback. requestWorkScript expects a 302 redirect, and its Location header
 * starts a download in WorkContentStore. This object observes that DownloadStatus in update(),
 * which reports errors, fires onWorkReady once and re-notifies this object's own observers through
 * the handler. The Context's application context must be an Application, because several steps
 * cast it.
 */
package com.cyrelor.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.cyrelor.base.billing.BillingManager.SkuInfo;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.content.AssetSource.DownloadStatus;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.base.loader.DialogDividerStyler;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.SubscriptionItem;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.base.storage.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.cyrelor.reader.R;

/**
 * Per-work state for one list position: purchases, last read position and download status. It
 * observes its DownloadStatus and re-notifies its own observers, and reports purchase and download
 * events to an optional listener.
 */
public final class WorkDownloadTask extends ObserverBase implements Observer {

    private static final String TAG = WorkDownloadTask.class.getSimpleName();

    private final Handler handler;
    private final Context context;
    /**
     * Optional; every call through it is null-checked, so events are dropped while it is unset or
     * after detachListener.
     */
    private WorkDownloadListener listener;
    public final int position;
    public final Work work;
    /**
     * Filled from ReaderStore by loadLastRead, which the constructor calls.
     */
    public ReaderStore.ReadPosition lastRead;
    /**
     * Current status from WorkContentStore. It is observed while not COMPLETE, and replaced by
     * refreshDownloadStatus and handleScriptRedirect.
     */
    public DownloadStatus download;
    /**
     * Set only by refreshDownloadStatus, and true only for a COMPLETE download whose saved copy is
     * missing or has a different latestVersion.
     */
    public boolean updateAvailable;
    /**
     * Set true by clearPurchases and false again by addPurchase.
     */
    public boolean dirty;
    private ArrayList<SkuInfo> purchases;
    /**
     * True from the start of a redirect-driven download until onWorkReady fires or the script
     * request, download or cancel ends it, so onWorkReady fires at most once per started download.
     */
    private boolean awaitingReady = false;

    /**
     * A single instance is reused for every post from update(), so the re-notification runs on the
     * handler's thread.
     */
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            setChanged();
            notifyObservers();
        }
    };

    /**
     * The constructor already loads the last read position and the download status, so it may
     * register this object as an observer of an in-progress download.
     */
    public WorkDownloadTask(Context context, Handler handler, int position, Work work) {
        this.context = context;
        this.handler = handler;
        this.position = position;
        this.work = work;
        purchases = new ArrayList<SkuInfo>();
        dirty = false;
        loadLastRead();
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * Used when a purchase yields nothing, so the listener learns of the cancellation and the list
     * can redraw.
     */
    private void notifyUnavailable() {
        if (listener != null) {
            listener.onPurchaseCancelled(work);
        }
        setChanged();
        notifyObservers();
    }

    /**
     * Replaces the list rather than clearing it, and marks the state dirty until the next
     * addPurchase.
     */
    public void clearPurchases() {
        purchases = new ArrayList<SkuInfo>();
        dirty = true;
        setChanged();
        notifyObservers();
    }

    public void startPurchase() {

        // For each sku of the work, the inner loop finds the first info with matching product
        // details and a purchase. Its break leaves only the inner loop, so a match for a later sku
        // replaces one for an earlier sku.
        SkuInfo appPurchase = null;
        Work.Availability availability = work.availability();
        for (String sku : work.skus) {
            for (SkuInfo info : CollectionUtils.emptyIfNull(purchases)) {
                if (info.productDetails != null && info.productDetails.getSku().equalsIgnoreCase(sku)
                        && info.hasPurchase()) {
                    appPurchase = info;
                    break;
                }
            }
        }

        if (Application.properties.isSubscriptionsEnabled()) {
            final AppProperties properties = Application.properties;
            // The value is a count limit compared against countWorks(). For example, with a limit
            // of 3 and 3 recorded works, the listener is told a subscription is required.
            int subscriptionsType = properties.getSubscriptionWorkLimit();
            SubscriptionStore subscriptions =
                    ((Application) context.getApplicationContext()).getSubscriptions();
            // With a global subscription and an active subscriber, this branch always returns,
            // either blocking at the limit or requesting the script, and so skips the availability
            // check below.
            if (properties.isGlobalSubscription()) {
                if (subscriptions != null) {
                    List<UserSubscription> existingSubscriptions = subscriptions.getSubscriptions();
                    if (existingSubscriptions != null && !existingSubscriptions.isEmpty()
                            && subscriptions.isSubscribed()) {
                        if (subscriptions.countWorks() >= subscriptionsType) {
                            notifySubscriptionRequired(subscriptionsType);
                            return;
                        } else {
                            requestWorkScript(appPurchase);
                            return;
                        }
                    }
                }
            } else {
                CyrelorPurchase purchase = appPurchase != null ? appPurchase.cyrelorPurchase
                        : null;
                // Only works with no owned purchase, or one of type "subscription", are counted
                // against subscriptions the user holds that include this work. Below the limit,
                // control falls through to the normal flow.
                if (purchase == null || purchase.type.equals("subscription")) {
                    if (subscriptions != null) {
                        List<SubscriptionItem> subscriptionItems = work.subscriptions;
                        List<UserSubscription> userSubscriptions = subscriptions.getSubscriptions();
                        for (SubscriptionItem item : CollectionUtils.emptyIfNull(subscriptionItems)) {
                            for (UserSubscription us : CollectionUtils.emptyIfNull(userSubscriptions)) {
                                if (us.subscription.equals(item.id)) {
                                    if (subscriptions.countWorks() >= subscriptionsType) {
                                        notifySubscriptionRequired(subscriptionsType);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unavailable works stop here silently, after the subscription checks have run.
        if (availability == Work.Availability.NOT_AVAILABLE
                || availability == Work.Availability.NOT_AVAILABLE_REGION) {
            return; // noop
        }

        // The order is owned purchase first, then a free work for a logged-out user (requested
        // without a purchase), then the listener's purchase flow. With no listener, nothing
        // happens.
        if (purchases.size() > 0 && appPurchase != null && appPurchase.hasPurchase()) {
            requestWorkScript(appPurchase);
        } else if (!UserSession.getInstance(context).isLoggedIn() && work.isFree()) {
            requestWorkScript(null);
        } else if (listener != null) {
            // The callback routes a bought item into handlePurchase, completion without an item
            // into the cancellation notice, and a clear into a plain redraw.
            listener.requestPurchase(this, new ItemCallback() {
                @Override
                public void onItem(String sku, SkuInfo purchase) {
                    handlePurchase(sku, purchase);
                }

                @Override
                public void onDone() {
                    notifyUnavailable();
                }

                @Override
                public void onClear() {
                    notifyChanged();
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Updates can arrive after detachListener or a status swap. A null status is ignored.
        if (download == null) {
            return;
        }

        switch (download.getState()) {
        // A finished download needs no further updates, so this object stops observing it.
        case COMPLETE:
            download.deleteObserver(this);
            break;
        // An error shows the toast and then shares the cancel handling: the work is removed from
        // the subscription records and the status is re-read from the store, which may attach to a
        // new status.
        case ERROR:
            showError(StringRes.error_download);
            // $FALL-THROUGH$
        case CANCELED:
            awaitingReady = false;
            if (work != null && work.id != null) {
                SubscriptionStore subscriptions =
                        ((Application) context.getApplicationContext()).getSubscriptions();
                if (Application.properties.isSubscriptionsEnabled() && subscriptions != null) {
                    subscriptions.removeWork(work.id);
                }
                refreshDownloadStatus();
            }
            break;
        default:
            break;
        }

        // Since ERROR and CANCELED clear awaitingReady first, only a ready status of a download
        // started by handleScriptRedirect reaches onWorkReady.
        if (awaitingReady && download != null && download.isReady() && listener != null) {
            Log.d(TAG, "update: firing onReady: work=" + work.id);
            awaitingReady = false;
            listener.onWorkReady(work);
        }

        if (handler != null && notifyRunnable != null) {
            handler.post(notifyRunnable);
        }
    }

    /**
     * Returns the same preference as the static form, applied to this task's purchases.
     */
    public SkuInfo findOwnedPurchase() {
        return findOwnedPurchase(purchases);
    }

    /** The first of the infos with a purchase, else the first with product details, else null. */
    public static SkuInfo findOwnedPurchase(Iterable<SkuInfo> purchases) {
        SkuInfo purchasedItem = null;
        SkuInfo validItem = null;
        // Both picks keep the first qualifying info. For example, [A with details and no purchase,
        // B with a purchase] yields B, while [A with details, C without details or purchase]
        // yields A. Null entries are skipped.
        for (SkuInfo info : purchases) {
            if (info != null) {
                if (info.hasPurchase() && purchasedItem == null) {
                    purchasedItem = info;
                }
                if (info.productDetails != null && validItem == null) {
                    validItem = info;
                }
            }
        }
        if (purchasedItem != null) {
            return purchasedItem;
        }
        if (validItem != null) {
            return validItem;
        }
        return null;
    }

    public void loadLastRead() {
        // Requires work.id. After the read position, the download status is refreshed as well.
        lastRead = ReaderStore.getInstance(context).getLastRead(work.id);
        refreshDownloadStatus();
    }

    public void refreshDownloadStatus() {
        // The old status is detached first, so this object never observes two statuses at once.
        if (download != null) {
            download.deleteObserver(this);
        }
        WorkContentStore store = WorkContentStore.getInstance();
        download = store.getStatus(work.id);
        updateAvailable = false;
        if (download != null) {
            // A complete download is checked against the saved copy instead of being observed. If
            // loading fails, updateAvailable stays false.
            if (download.getState() == DownloadStatus.DownloadState.COMPLETE) {
                try {
                    Work savedWork = store.loadWork(work.id);
                    updateAvailable = savedWork == null
                            || !savedWork.latestVersion.equals(work.latestVersion);
                } catch (IOException e) {
                    Log.w(TAG, "refreshDownloadStatus: updateAvailable check failed", e);
                }
            } else {
                download.addObserver(this);
            }
        }
    }

    public void detachListener() {
        listener = null;
        // Observation stops too, but download keeps its value, so later state reads still work.
        if (download != null) {
            download.deleteObserver(this);
        }
    }

    private void handlePurchase(final String sku, final SkuInfo purchase) {
        // The purchase result is applied on the handler's thread. A null purchase counts as a
        // cancelled purchase; otherwise it is recorded and the script is requested with it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    notifyUnavailable();
                } else {
                    addPurchase(sku, purchase);
                    requestWorkScript(purchase);
                }
            }
        });
    }

    /**
     * The toast is posted, but observers are notified at once on the calling thread. The string
     * resource takes the work's full name as its format argument.
     */
    private void showError(final int message) {
        if (this.context != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String text = String.format(Locale.getDefault(), context.getString(message),
                            work.fullName);
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        }
        setChanged();
        notifyObservers();
    }

    public void setListener(WorkDownloadListener listener) {
        this.listener = listener;
    }

    public void addPurchase(String sku, SkuInfo purchase) {
        // Only a null sku is rejected; a null purchase is still added to the list.
        if (sku == null) {
            return;
        }
        this.purchases.add(purchase);
        this.dirty = false;
        setChanged();
        notifyObservers();
    }

    public void cancelDownload() {
        // Cleared first so that no later status change of this download fires onWorkReady.
        awaitingReady = false;
        WorkContentStore.getInstance().cancelDownload(work.id);
    }

    /**
     * "Read" only hides the dialog, and "Update" restarts the purchase flow. Each button clears
     * the dismiss listener before its callback, so onDismiss runs only when the dialog is dismissed
     * without a button.
     */
    public void showUpdateDialog(final Context context, final LoadCallback callback) {
        String message = String.format(Locale.getDefault(), context.getResources().getString(
                StringRes.work_update_available_message), work.fullName);
        CharSequence title = context.getText(StringRes.work_update_available_title);
        CharSequence cancelText = context.getText(StringRes.work_update_read);
        CharSequence positiveText = context.getText(StringRes.work_update_update);
        // The themed wrapper is used both to build the dialog and to colour its divider after it
        // is shown.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);
        builder.setTitle(StylingManager.styleBold(title));
        builder.setMessage(StylingManager.styleRegular(message));
        builder.setNegativeButton(StylingManager.styleRegular(cancelText),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialog) dialog).setOnDismissListener(null);
                        callback.onRead();
                    }
                });
        builder.setPositiveButton(StylingManager.styleRegular(positiveText),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialog) dialog).setOnDismissListener(null);
                        startPurchase();
                        callback.onUpdate();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss();
            }
        });
        dialog.show();
        DialogDividerStyler.applyDividerColor(contextWrapper, dialog);
    }

    /**
     * Tells the listener which work limit was reached and redraws observers.
     */
    private void notifySubscriptionRequired(int subscriptionsType) {
        if (listener != null) {
            listener.onPurchaseRequired(work, subscriptionsType);
        }
        setChanged();
        notifyObservers();
    }

    public void requestWorkScript(final SkuInfo purchase) {
        // The request is asynchronous. All three outcomes other than a 302 clear awaitingReady and
        // show the download error.
        Call<ResponseBody> workScript = ApiFactory.getApiClient(context).workScript(work.id);
        workScript.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "workScript.error");
                awaitingReady = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showError(StringRes.error_download);
                    }
                });
            }

            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // A 2xx response means no redirect was received, so there is no download location
                // and it is treated as an error.
                if (response.isSuccessful()) {
                    Log.w(TAG, "unexpected success on redirect");
                    awaitingReady = false;
                    showError(StringRes.error_download);
                    return;
                }

                // The script is delivered as a redirect to its download location.
                if (response.code() == 302) {
                    Log.d(TAG, "workScript.success");

                    AppProperties properties = Application.properties;
                    CyrelorPurchase purchaseinfo = purchase != null ? purchase.cyrelorPurchase
                            : null;
                    // Purchases of a type other than "subscription" are not recorded against
                    // subscriptions. With a global subscription, the work is recorded whenever a
                    // store exists, even when logged out.
                    if ((purchaseinfo == null || purchaseinfo.type.equals("subscription"))
                            && properties.isSubscriptionsEnabled()) {
                        SubscriptionStore subscriptions =
                                ((Application) context.getApplicationContext()).getSubscriptions();
                        if (properties.isGlobalSubscription()) {
                            if (subscriptions != null) {
                                subscriptions.addWork(work);
                            }
                        } else if (UserSession.getInstance(context).isLoggedIn()) {
                            // Record the work against each of the logged-in user's subscriptions
                            // that includes it.
                            List<SubscriptionItem> subscriptionItems = work.subscriptions;
                            List<UserSubscription> userSubscriptions =
                                    subscriptions != null ? subscriptions.getSubscriptions() : null;
                            for (SubscriptionItem item : CollectionUtils.emptyIfNull(subscriptionItems)) {
                                for (UserSubscription us : CollectionUtils.emptyIfNull(userSubscriptions)) {
                                    if (subscriptions != null
                                            && us.subscription.equals(item.id)) {
                                        // This runs once per matching pair of subscription item
                                        // and user subscription, so a work in two of the user's
                                        // subscriptions is passed to addWork twice.
                                        subscriptions.addWork(work);
                                    }
                                }
                            }
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The download starts on the handler's thread, after the subscription
                            // records have been updated above.
                            handleScriptRedirect(response);
                        }
                    });
                } else {
                    Log.d(TAG, "workScript.error");
                    awaitingReady = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showError(StringRes.error_download);
                        }
                    });
                }
            }
        });
    }

    private void handleScriptRedirect(Response<ResponseBody> response) {
        // The redirect target is read from the standard Location header of the 302 response.
        String url = response.headers().get("Location");
        if (url == null) {
            Log.e(TAG, "workScript.success: failed to find script redirect url (Location)");
            showError(StringRes.error_download);
            return;
        } else {
            Log.d(TAG, "workScript.success: url=" + url);
        }

        // This replaces the current status with the new download's status and observes it,
        // no longer observing the one it replaces. awaitingReady is set after observers are
        // notified, so the ready check in update() applies to this download.
        if (download != null) {
            download.deleteObserver(this);
        }
        // The store's returned status is assumed non-null, because addObserver is called on it
        // directly.
        download = WorkContentStore.getInstance().startDownload(work.id, url);
        download.addObserver(this);
        setChanged();
        notifyObservers();

        awaitingReady = true;
        if (listener != null) {
            listener.onDownloadStarted(work.id);
        }
    }

    /**
     * Implemented by the list's owner. requestPurchase gets this task and a callback that feeds
     * the purchase result back into it. The other methods report cancellation, a reached work
     * limit, a ready download and a started download.
     */
    public interface WorkDownloadListener {
        void requestPurchase(WorkDownloadTask task, ItemCallback callback);

        void onPurchaseCancelled(Work work);

        void onPurchaseRequired(Work work, int subscriptionsType);

        void onWorkReady(Work work);

        void onDownloadStarted(String workId);
    }
}
