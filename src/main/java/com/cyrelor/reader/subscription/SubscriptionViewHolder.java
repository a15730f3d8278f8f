/*
 * Caches the row's title, price, description and button views, and forwards button taps to the
 * listener. The adapter position is read at click time, so it follows moves; during removal it can
 * be RecyclerView.NO_POSITION.
 */
package com.cyrelor.reader.subscription;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.reader.R;

public class SubscriptionViewHolder extends RecyclerView.ViewHolder {

    public Button purchaseButton;

    public TextView descriptionView;

    public TextView priceView;

    public TextView titleView;

    public SubscriptionViewHolder(View itemView, final SkuClickListener listener) {
        super(itemView);
        this.titleView = itemView.findViewById(R.id.subscription_title);
        this.priceView = itemView.findViewById(R.id.subscription_price);
        this.descriptionView = itemView.findViewById(R.id.subscription_description);
        this.purchaseButton = itemView.findViewById(R.id.subscription_button_view);

        // Layouts without this button get no click handling, and purchaseButton stays null.
        if (this.purchaseButton != null) {
            this.purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSkuClicked(getAdapterPosition());
                }
            });
        }
    }

    public interface SkuClickListener {
        void onSkuClicked(int adapterPosition);
    }
}
