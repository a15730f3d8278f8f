/*
 * Queries subscription SKU details from the billing client and shows the result as the loading,
 * list or error view. Loading starts when both the view and a ready BillingHost exist, whichever
 * comes second: onCreateView and onBillingReady each call reload when the other is already
 * present. reload builds a fresh adapter and controller and gets the "subs" SKU ids from the
 * controller's presenter. An asynchronous callback then turns the details into Products and either
 * fills the RecyclerView or shows the error view. Purchase updates are passed on to the
 * controller.
 */
package com.cyrelor.reader.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cyrelor.reader.R;
import com.cyrelor.reader.models.Product;
import com.cyrelor.reader.subscription.BillingHost;
import com.cyrelor.reader.subscription.SubscriptionController;
import com.cyrelor.reader.subscription.SubscriptionPresenter;
import com.cyrelor.reader.views.LastItemSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

/*
* This fragment loads the SKUs and converts each SKU to a Product object.
* The Products are then passed to the adapter, which uses the
* SubscriptionController to create and bind the rows.
* */
public class SubscriptionDialogFragment extends DialogFragment {

    static final String TAG = SubscriptionDialogFragment.class.getName();

    private RecyclerView recyclerView;
    private View errorView;
    private View loadingView;
    /**
     * Set only by onBillingReady when the host reports billing ready. Otherwise it stays null, and
     * reload is only reached once it is set.
     */
    private BillingHost billingHelper;
    private com.cyrelor.reader.adapters.SubscriptionAdapter adapter;
    private SubscriptionController subscriptionController;

    // 0 = loading, 1 = list, 2 = error
    private void setViewState(final int state) {
        // Each state shows exactly one of the three views, so the views must already be inflated.
        // Any value other than 0, 1 or 2 leaves the views as they are.
        switch (state) {
            case 0:
                loadingView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                break;
            case 1:
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                break;
            case 2:
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                break;
        }
    }

    /* Low overhead method to tell if Subscriptions are supported */
    private boolean hasSubscriptions() {
        // Asks the client synchronously whether "subscriptions" is supported. Any response other
        // than OK, errors included, counts as not supported.
        final BillingClient client = billingHelper.getBillingClient();
        final int subscriptionResult = client.isFeatureSupported("subscriptions").getResponseCode();

        return subscriptionResult == BillingClient.BillingResponseCode.OK;
    }

    private void reload() {
        setViewState(0);
        querySkuDetails();
    }

    private void querySkuDetails() {
        final long startTime = System.currentTimeMillis();
        long readyTime = System.currentTimeMillis();
        Log.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: " + ((readyTime - startTime)) + "ms");
        //Check if Activity is backgrounded or destroyed
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        final List<Product> items = new ArrayList<>();

        // A new adapter and controller are built on every reload, and each points at the other:
        // the controller is created with the adapter and then set on it to create and bind rows.
        adapter = new com.cyrelor.reader.adapters.SubscriptionAdapter();
        // Throws when the parent fragment does not implement RefreshListener.
        subscriptionController = createController(adapter, billingHelper);
        adapter.setController(subscriptionController);
        // The SKU ids for the "subs" type come from the controller's presenter.
        final List<String> skuList = subscriptionController.getPresenter().getSkus("subs");
        addSkus(items, skuList, "subs");
    }

    public void showError() {
        setViewState(2);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_subscription, container, false);

        errorView = v.findViewById(R.id.subscription_error);
        recyclerView = v.findViewById(R.id.subscription_list);
        loadingView = v.findViewById(R.id.subscription_loading);
        if (null != billingHelper) {
            reload();
        }

        return v;
    }

    public void onBillingReady(final BillingHost billingHost) {
        // A ready host is stored, and loading starts now if the view already exists; otherwise
        // onCreateView starts it. A host that is not ready is not kept, and the error view is
        // shown.
        if (billingHost.isBillingReady()) {
            billingHelper = billingHost;

            if (null != recyclerView) {
                reload();
            }
        } else {
            setViewState(2);
        }
    }

    public void onPurchasesUpdated(final int responseCode,
                                   final List<Purchase> purchases) {
        // Goes to the controller built by the latest reload, which exists only after
        // querySkuDetails has run at least once.
        subscriptionController.onPurchasesUpdated(responseCode, purchases);
    }//end onPurchasesUpdated

    /**
     * Queries SKU details asynchronously. The listener fills items, which is passed in empty, and
     * then updates the views. The query type is always SUBS; productType is only stored in each
     * Product.
     */
    private void addSkus(final List<Product> items, final List<String> skuList, final String productType) {
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.SUBS);

        billingHelper.getBillingClient().querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {

                // Any non-OK response shows the error view and builds no list.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    setViewState(2);
                } else {
                    try {

                        if (null != skuDetailsList && !skuDetailsList.isEmpty()) {
                            final List<String> hasSkuItem = new ArrayList<>();
                            // Collects the first SKU of each owned subscription purchase. This
                            // happens only when the client supports subscriptions and the purchase
                            // query returns OK; otherwise the list stays empty.
                            if (hasSubscriptions()) {
                                final Purchase.PurchasesResult purchasesResult = billingHelper.getBillingClient().queryPurchases("subs");

                                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (final Purchase purchase : purchasesResult.getPurchasesList()) {
                                        hasSkuItem.add(purchase.getSkus().get(0));
                                    }
                                }
                            }

                            // If any subscription is owned, only owned SKUs that have details of
                            // the subs type become rows, marked true. Otherwise every subs-type
                            // SKU becomes a row marked false. Example: details for A, B and C with
                            // a purchase of B give one row, B, marked owned.
                            if (!hasSkuItem.isEmpty()) {
                                for (final String skuId : hasSkuItem) {
                                    SkuDetails skuDetailsHasSku = null;
                                    // If several details share the SKU id, the last match in the
                                    // list wins.
                                    for (final SkuDetails singleSku : skuDetailsList) {
                                        if (singleSku.getSku().equals(skuId)) {
                                            skuDetailsHasSku = singleSku;
                                        }
                                    }
                                    if (skuDetailsHasSku != null
                                            && skuDetailsHasSku.getType().equalsIgnoreCase(BillingClient.SkuType.SUBS)) {
                                        items.add(new Product(skuDetailsHasSku, true, productType));
                                    }
                                }
                            } else {
                                for (final SkuDetails singleSku : skuDetailsList) {
                                    Log.i(TAG, "Adding sku: " + singleSku);
                                    if (singleSku.getType().equalsIgnoreCase(BillingClient.SkuType.SUBS)) {
                                        items.add(new Product(singleSku, false, productType));
                                    }
                                }
                            }
                        } //else we could not get sku details

                        final Context context = getActivity();

                        // An empty product list gives the error view. That covers a null or empty
                        // details list and owned SKUs with no matching details. A fragment no
                        // longer attached to an activity also gets the error view.
                        if (items.isEmpty() || context == null) {
                            setViewState(2);
                        } else {
                            //If this is the first time we are populating the RecyclerView, let's set properties
                            if (recyclerView.getAdapter() == null) {
                                // The decoration and layout manager are added only along with the
                                // first adapter, so later reloads don't stack extra decorations.
                                recyclerView.setAdapter(adapter);

                                final Resources res = context.getResources();
                                final int headerGap = (int) res.getDimension(R.dimen.header_gap);
                                final int gap = (int) res.getDimension(R.dimen.row_gap);

                                // The header and row gaps are pixel values, truncated to int, for
                                // LastItemSpacingDecoration.
                                recyclerView.addItemDecoration(new LastItemSpacingDecoration(headerGap, gap));
                                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                            }

                            // The new items are set before the list is made visible, so the list
                            // never shows old rows when it appears.
                            adapter.setItems(items);
                            setViewState(1);
                        }
                    } catch (IllegalStateException e) {
                        // An IllegalStateException anywhere while building or showing the list
                        // falls back to the error view.
                        setViewState(2);
                    }
                }


            }
        });
    }

    /**
     * Creates the controller for the subscription rows. The parent fragment
     * must implement {@link SubscriptionPresenter.RefreshListener}.
     *
     * @param adapter the adapter showing the products.
     * @param helper the billing host.
     * @return the new controller
     */
    private SubscriptionController createController(
            final com.cyrelor.reader.adapters.SubscriptionAdapter adapter,
            final BillingHost helper) {
        // Only the parent fragment is checked, never the host activity. With no parent,
        // getParentFragment gives null, and the check throws as well.
        final Fragment fragment = getParentFragment();

        if (!(fragment instanceof SubscriptionPresenter.RefreshListener)) {
            throw new UnsupportedOperationException();
        }

        return new SubscriptionController(adapter, helper,
                (SubscriptionPresenter.RefreshListener) fragment);
    }


}
