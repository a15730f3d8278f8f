/*
 * Shows Product rows in a RecyclerView and hands both view-holder creation and binding to a
 * SubscriptionController. setController must run before the first layout, because
 * onCreateViewHolder and onBindViewHolder use the controller without a null check. setItems swaps
 * the list and redraws every row.
 */
package com.cyrelor.reader.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.reader.interfaces.ItemAdapter;
import com.cyrelor.reader.models.Product;
import com.cyrelor.reader.subscription.SubscriptionController;
import com.cyrelor.reader.subscription.SubscriptionViewHolder;

import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionViewHolder> implements ItemAdapter {

    private SubscriptionController controller;
    private List<Product> items;

    public void setController(final SubscriptionController controller) {
        this.controller = controller;
    }

    public void setItems(final List<Product> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return controller.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final SubscriptionViewHolder holder, final int position) {
        controller.bindViewHolder(getItem(position), holder);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is created or bound before setItems runs.
        return items == null ? 0 : items.size();
    }

    @Override
    public Product getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same view type, 1, which is passed on to controller.createViewHolder.
        return 1;
    }
}
