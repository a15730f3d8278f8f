/*
 * Binds WorkDownloadTask entries to grid cells that show title, release date, cover, an optional
 * subscription label and a badge. Each holder observes the task it currently shows. On binding it
 * leaves the task held by its read button, joins the new task, and then has update called directly
 * so the cell shows the current state at once. Tapping the read button starts reading, and tapping
 * the content frame opens WorkActivity for the work's id. Detaching from the RecyclerView removes
 * the observers from every task.
 */
package com.cyrelor.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.WorkActivity;
import com.cyrelor.reader.interfaces.WorkEntryAdapter;
import com.cyrelor.reader.views.WorkViewHolder;

import java.util.LinkedList;
import java.util.List;

public class WorkGridAdapter extends RecyclerView.Adapter<WorkGridAdapter.GridHolder> implements WorkEntryAdapter {

    /**
     * Held by reference, not copied. setWorks replaces it and redraws all cells.
     */
    private List<WorkDownloadTask> works;
    private Context context;

    /**
     * Grid cell view. The inherited coverView and readButton fields are filled here from the grid
     * entry layout.
     */
    public static class GridHolder extends WorkViewHolder {

        private TextView titleView;
        private TextView dateView;
        private View contentFrame;
        private TextView subscriptionNameView;
        private TextView badgeView;

        public GridHolder(final View itemView) {
            super(itemView);
            contentFrame = itemView.findViewById(R.id.content_frame);
            titleView = (TextView) itemView.findViewById(R.id.series_work_title);
            dateView = (TextView) itemView.findViewById(R.id.series_work_date);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            readButton = (WorkProgressButton) itemView.findViewById(R.id.read);
            subscriptionNameView = itemView.findViewById(R.id.subscription_name);
            badgeView = itemView.findViewById(R.id.badge_textview);
        }

    }

    public WorkGridAdapter(Context context, final List<WorkDownloadTask> works) {
        super();

        this.works = works;
        this.context = context;
    }

    public void setWorks(final LinkedList<WorkDownloadTask> works) {
        this.works = works;

        notifyDataSetChanged();
    }

    @Override
    public GridHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.work_grid_view_entry, parent, false);

        return new GridHolder(view);
    }

    @Override
    public void onBindViewHolder(final GridHolder holder, final int position) {
        final WorkDownloadTask task = works.get(position);
        final Work work = task.work;

        holder.titleView.setText(work.subName);

        // Formats the release date as the full month name, the day without a leading zero and a
        // four-digit year.
        holder.dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));

        holder.loadCover(work, context);

        // Hidden first because holders are recycled. It shows again only when subscriptions are
        // enabled and the work lists at least one subscription.
        holder.subscriptionNameView.setVisibility(View.GONE);
        if (Application.properties.isSubscriptionsEnabled()) {
            if (!work.subscriptions.isEmpty()) {
                final String subscriptionName = Application.properties.getSubscriptionName();

                holder.subscriptionNameView.setText(subscriptionName);

                holder.subscriptionNameView.setVisibility(View.VISIBLE);
            }
        }

        // Stop observing the holder's previous work, add observer to work and set controller for button
        if (null != holder.readButton.getController()) {
            // Without this, a recycled holder would keep getting notifications from the task it
            // showed before and would repaint with that work's state.
            holder.readButton.getController().deleteObserver(holder);
        }
        task.addObserver(holder);
        holder.readButton.setController(task);

        // Applies the task's current state at once instead of waiting for the next notification.
        holder.update(task, null);

        holder.readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.startReading();
            }
        });

        holder.contentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is built from the work captured at bind time, so a tap opens the work
                // this cell showed when it was bound.
                final Intent intent = WorkActivity.createIntent(context,
                        work.id);

                context.startActivity(intent);
            }
        });

        final String badge = work.badge;

        // Hidden first for recycled holders. A null or empty badge string leaves it hidden.
        holder.badgeView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(badge)) {
            holder.badgeView.setText(badge);
            holder.badgeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Remove observers
        for (final WorkDownloadTask task : works) {
            // Calls deleteObservers on every task in the current list, so no holder receives
            // download updates after the adapter is detached.
            task.deleteObservers();
        }
    }

    @Override
    public int getItemCount() {
        return works.size();
    }
}
