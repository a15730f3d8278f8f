/*
 * Hosts the child SubscriptionDialogFragment and owns the Play Billing client it uses.
 * onActivityCreated finds the child, builds the client with this fragment as its purchase
 * listener, and starts the connection. When setup finishes, the subscribed flag records whether
 * setup succeeded, and the child receives onBillingReady in either case. Purchase updates are
 * passed to the child, and a completed purchase sends the drawer back to the browse screen.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.cyrelor.reader.R;
import com.cyrelor.reader.fragments.SubscriptionDialogFragment;
import com.cyrelor.reader.subscription.BillingHost;
import com.cyrelor.reader.subscription.SubscriptionPresenter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubscriptionFragment extends DrawerFragment implements BillingHost, SubscriptionPresenter.RefreshListener, PurchasesUpdatedListener {
    private static final String TAG = SubscriptionFragment.class.getName();

    private SubscriptionDialogFragment subscriptionDialog;

    /**
     * This is false until billing setup reports OK, and isBillingReady exposes it to the child.
     */
    private AtomicBoolean subscribed = new AtomicBoolean(false);

    private BillingClient billingClient;

    @Override
    public boolean isBillingReady() {
        return subscribed.get();
    }

    @Override
    public BillingClient getBillingClient() {
        // This returns null until onActivityCreated has built the client.
        return billingClient;
    }

    @Override
    public void onPurchaseComplete() {
        drawer.showBrowseFragment(null, null, null, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscription_container, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child must be declared in the layout with this id; it is looked up after the child
        // fragments exist.
        subscriptionDialog = (SubscriptionDialogFragment) getChildFragmentManager().findFragmentById(R.id.subscription_fragment);

        BillingClient.Builder builder = BillingClient.newBuilder(getActivity());

        builder.setListener(this);
        builder.enablePendingPurchases();

        billingClient = builder.build();

        Log.d(TAG, "Starting setup.");
        final SubscriptionFragment fragment = this;
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d(TAG, "Setup finished.");

                // On a non-OK result the flag is cleared and the child shows its error before it
                // is still handed this host through onBillingReady.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Billing is unavailable, so no subscriptions can be offered.
                    SubscriptionFragment.this.subscribed.set(false);
                    SubscriptionFragment.this.subscriptionDialog.showError();
                } else {
                    SubscriptionFragment.this.subscribed.set(true);
                }
                // fragment is this same SubscriptionFragment, captured so it can be passed from
                // inside the anonymous listener.
                SubscriptionFragment.this.subscriptionDialog.onBillingReady((BillingHost) fragment);

            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        final BrowseHeader browseHeader = new BrowseHeader(R.menu.browse, R.menu.browse_debug, getString(R.string.drawer_subscription), true);
        applyToolbarConfig(browseHeader);
    }

    @Override
    public void startActivityForResult(Intent startMe, int requestCode) {
        // This logs the intent and request code, then passes the call straight on to the
        // superclass.
        Log.d(TAG, "startActivityForResult() intent: " + startMe + " requestCode: " + requestCode);
        super.startActivityForResult(startMe, requestCode);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only the response code is passed on, not the debug message in the BillingResult.
        subscriptionDialog.onPurchasesUpdated(result.getResponseCode(), purchases);
    }
}
