/*
 * Presents the subscription product whose identifier the app properties return for index 2. It
 * reuses the shared subscription presenter and only changes the purchase button label after the
 * base binding has run.
 */
package com.cyrelor.reader.purchase.subscription;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.reader.models.Product;
import com.cyrelor.reader.subscription.BillingHost;
import com.cyrelor.reader.subscription.SubscriptionPresenter;
import com.cyrelor.reader.subscription.SubscriptionViewHolder;

public class SubscriptionOfferItem extends SubscriptionPresenter {

    /**
     * Evaluated once when the class is initialized, so the identifier stays fixed for the rest of
     * the process.
     */
    public static final String typeKey = Application.properties.getSubscriptionSku(2);

    public SubscriptionOfferItem(BillingHost billingHost, RefreshListener refreshListener) {
        super(billingHost, refreshListener);
    }

    @Override
    public String getProductType() {
        return "subs";
    }

    @Override
    public String getSkuId() {
        return typeKey;
    }

    @Override
    public void bind(Product item, SubscriptionViewHolder holder) {
        super.bind(item, holder);
        // Runs after super.bind, so this label replaces any text the base binding put on the
        // button: owned products show the own label and others show the buy label.
        if (item.isOwned()){
            holder.purchaseButton.setText(R.string.button_own);
        } else {
            holder.purchaseButton.setText(R.string.button_buy);
        }
    }
}
