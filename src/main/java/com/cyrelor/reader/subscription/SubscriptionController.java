/*
 * Sits between a list of subscription rows and SkuPurchaseFlow. It inflates each row with itself
 * as the click listener, sets the title and lets the flow bind the rest. A row click becomes a
 * purchase of the Product at that position, and billing results are forwarded unchanged to the
 * flow.
 */
package com.cyrelor.reader.subscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.Purchase;
import com.cyrelor.reader.R;
import com.cyrelor.reader.interfaces.ItemAdapter;
import com.cyrelor.reader.models.Product;
import com.cyrelor.reader.purchase.subscription.SkuPurchaseFlow;

import java.util.List;

public class SubscriptionController implements SubscriptionViewHolder.SkuClickListener {

    private final ItemAdapter skuRepository;

    private final SkuPurchaseFlow presenter;

    public SubscriptionController(ItemAdapter repository, BillingHost activity,
                                  SubscriptionPresenter.RefreshListener helper) {
        this.skuRepository = repository;
        this.presenter = new SkuPurchaseFlow(activity, helper);
    }

    public SkuPurchaseFlow getPresenter() {
        return this.presenter;
    }

    public final SubscriptionViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_sku_detail_row, parent, false);
        // Passing this makes row clicks arrive in onSkuClicked.
        SubscriptionViewHolder vh = new SubscriptionViewHolder(v, this);
        return vh;
    }

    public void bindViewHolder(Product sku, SubscriptionViewHolder holder) {
        // A null product leaves the holder as it was, including any old title.
        if (sku != null) {
            holder.titleView.setText(sku.getTitle());
            this.presenter.bind(sku, holder);
        }
    }

    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        this.presenter.onPurchasesUpdated(responseCode, purchases);
    }

    @Override
    public void onSkuClicked(int adapterPosition) {
        // The position is looked up in skuRepository at click time, so it must still match the
        // adapter's current items.
        Product sku = this.skuRepository.getItem(adapterPosition);
        if (sku != null) {
            this.presenter.purchase(sku);
        }
    }
}
