/*
 * RecyclerView that swaps itself with an empty view: with no adapter items the empty view shows
 * and the list hides, and the reverse otherwise. setAdapter moves a data observer to the new
 * adapter and checks the state at once.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SeriesRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * Only whole-data change notifications re-check the empty state; item-range notifications
     * don't reach it.
     */
    private AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }
    };

    public SeriesRecyclerView(Context context) {
        super(context);
    }

    /**
     * Does nothing without an empty view or an adapter; with 0 items the empty view is VISIBLE and
     * this view GONE.
     */
    private void updateEmptyState() {

        if (emptyView != null && getAdapter() != null) {

            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
            setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The observer leaves the old adapter before the new one is attached, so only the current
     * adapter can toggle the empty state.
     */
    @Override
    public void setAdapter(Adapter adapter) {

        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(adapterObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        super.setAdapter(adapter);
        updateEmptyState();
    }

    /**
     * Takes effect at the next setAdapter or change notification, so it is set before the adapter
     * to get the first check.
     */
    public void setEmptyView(View view) {
        this.emptyView = view;
    }

    public SeriesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
