/*
 * Drives one subscription row. bind fills the row's views from a Product and enables its button.
 * purchase queries the store for the subclass's SKU and launches the billing flow.
 * onPurchasesUpdated turns the result into button state, stored subscriptions and a completion
 * callback. Subclasses supply the SKU id and product type. The presenter keeps only the last bound
 * holder and the last product passed to purchase, so bind must run before a result arrives, and
 * purchase must run before a failure result is handled.
 */
package com.cyrelor.reader.subscription;

import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.reader.models.Product;

import java.util.ArrayList;
import java.util.List;

public abstract class SubscriptionPresenter {

    public interface RefreshListener {
        void onPurchaseComplete();
    }

    protected final BillingHost billing;

    /**
     * Set by bind; every result updates whichever row was bound last.
     */
    protected SubscriptionViewHolder holder;

    protected final RefreshListener listener;

    /**
     * Read only to build the failure message in onPurchasesUpdated.
     */
    private Product selectedSku;

    public SubscriptionPresenter(BillingHost billing, RefreshListener helper) {
        this.listener = helper;
        this.billing = billing;
    }

    public void bind(Product sku, SubscriptionViewHolder holder) {
        holder.descriptionView.setText(sku.getDescription());
        holder.priceView.setText(sku.getPrice());
        holder.purchaseButton.setEnabled(true);
        this.holder = holder;
    }

    public abstract String getProductType();

    public abstract String getSkuId();

    protected void showAlreadyPurchased() {
        // A duration of 0 equals Toast.LENGTH_SHORT.
        Toast.makeText(Application.getContext(), R.string.alert_already_purchased, 0).show();
    }

    /**
     * A null product does nothing, and an owned product shows a toast instead of querying. The
     * query always asks for getSkuId() with type "subs", whatever getProductType() returns. The
     * flow then launches with the first detail returned, and a null or empty list ends it
     * silently.
     */
    public void purchase(Product sku) {
        if (sku != null) {
            if (sku.isOwned()) {
                showAlreadyPurchased();
                return;
            }
            this.selectedSku = sku;
            List<String> skuList = new ArrayList<>();
            skuList.add(getSkuId());

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList);
            params.setType("subs");
            this.billing.getBillingClient().querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(skuDetailsList.get(0));
                        BillingFlowParams billingFlowParams = builder.build();
                        SubscriptionPresenter.this.billing.getBillingClient().launchBillingFlow(
                                SubscriptionPresenter.this.billing.getActivity(), billingFlowParams);
                    }
                }
            });
        }
    }

    /**
     * Codes follow BillingClient's response codes: 0 is OK, 1 is user cancelled and 4 is item
     * unavailable.
     */
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Button button = this.holder.purchaseButton;
        String msg;
        switch (responseCode) {
            case 0:
                button.setText(Application.getContext().getString(R.string.button_own));
                button.setEnabled(false);
                SubscriptionStore store = ((Application) Application.getContext()).getSubscriptions();
                // Each purchase is stored under its first SKU and its order id; on code 0
                // purchases must be non-null, or iteration throws.
                for (Purchase purchase : purchases) {
                    store.addSubscription(new UserSubscription(purchase.getSkus().get(0), "", true, "", purchase.getOrderId(), 2));
                }
                // The listener is called after the store is updated, so a refresh sees the new
                // subscriptions.
                this.listener.onPurchaseComplete();
                return;
            // Cancellation and an unavailable item leave the button and store unchanged.
            case 1:
            case 4:
                return;
            default:
                // Any other code disables the button until the next bind. The toast names the
                // product from the last purchase call.
                button.setText(Application.getContext().getString(R.string.iab_error));
                button.setEnabled(false);
                msg = String.format(Application.getContext().getString(R.string.error_purchase), new Object[]{this.selectedSku.getTitle()});
                Toast.makeText(Application.getContext(), msg, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
