/*
 * Binds WorkDownloadTask entries to list rows. Besides what a grid cell shows, a row carries
 * feature icons, an "unavailable" notice and a remove button. Binding hides the conditional views,
 * moves the holder's observer registration to the new task and calls update once. update then uses
 * the task's download status, the work's availability and its purchase info to decide whether to
 * show the notice or the remove button. Removing deletes the stored work, records analytics, has
 * the task refresh its status and repaints the row. Detaching clears the observers on all tasks.
 */
package com.cyrelor.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.billing.BillingManager.SkuInfo;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.net.models.Features;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.WorkActivity;
import com.cyrelor.reader.interfaces.WorkEntryAdapter;
import com.cyrelor.reader.views.WorkViewHolder;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class WorkListAdapter extends RecyclerView.Adapter<WorkListAdapter.ListHolder> implements
        WorkEntryAdapter {

    private List<WorkDownloadTask> works;
    private Context context;

    /**
     * Row view. update runs once on every bind and again each time the observed task notifies.
     */
    public static class ListHolder extends WorkViewHolder {

        static final String TAG = ListHolder.class.getSimpleName();

        private TextView titleView;
        private TextView dateView;
        private View contentFrame;
        private TextView unavailableView;
        private LinearLayout featureIcons;
        private Button removeButton;
        private TextView subscriptionNameView;
        private TextView badgeView;

        public ListHolder(final View itemView) {
            super(itemView);
            contentFrame = itemView.findViewById(R.id.content_frame);
            titleView = (TextView) itemView.findViewById(R.id.series_work_title);
            dateView = (TextView) itemView.findViewById(R.id.series_work_date);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            unavailableView = (TextView) itemView.findViewById(R.id.unavailable);
            featureIcons = (LinearLayout) itemView
                    .findViewById(R.id.series_work_feature_icons);
            readButton = (WorkProgressButton) itemView.findViewById(R.id.read);
            removeButton = (Button) itemView.findViewById(R.id.remove);
            subscriptionNameView = itemView.findViewById(R.id.subscription_name);
            badgeView = itemView.findViewById(R.id.badge_textview);
        }

        /**
         * Acts on the task held by the read button, which onBindViewHolder set, so it always
         * targets the work the row shows now. It deletes the work, tracks the deletion, refreshes
         * and repaints the row, and then hides the remove button.
         */
        public void onRemoveClicked() {

            final WorkDownloadTask controller = readButton.getController();
            final Context context = removeButton.getContext();

            if (null != removeButton && null != controller && null != context) {
                // One work id is read and used for the delete and both analytics events.
                final String workId = controller.work.id;

                // delete work
                WorkContentStore.getInstance().deleteWork(workId);

                // Track
                AnalyticsManager.getInstance().trackWorkDeleted(workId);
                // Two separate analytics events are recorded for the same deletion.
                AnalyticsManager.getInstance().trackBrowseWorkDeleted(workId);

                // Have controller update download status
                controller.refreshDownloadStatus();

                // Called directly so the row shows the refreshed status even when no notification
                // arrives.
                update(controller, null);
                removeButton.setVisibility(Button.INVISIBLE);
            } else {
                Log.e(TAG, "controller, context, or removeButton is null"
                        + " onRemoveClicked()");
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            super.update(observable, data);

            WorkDownloadTask controller = null;

            // Assign work download task if available
            if (observable instanceof WorkDownloadTask) {
                controller = (WorkDownloadTask) observable;
            }

            // If there is no controller, there is nothing to do
            if (null == controller) {
                return;
            }

            // If there is no download data ...
            final AssetSource.DownloadStatus download = controller.download;

            // With no download status, the work's availability decides what the row shows. A
            // download in the COMPLETE state instead reveals the remove button, and any other
            // download state changes nothing.
            if (null == download) {
                final Work work = controller.work;
                final Work.Availability availability = work.availability();
                if (availability == Work.Availability.AVAILABLE) {
                    if (work.paid) {
                        final SkuInfo info = controller.findOwnedPurchase();

                        // For an available paid work, the notice appears only when the task is not
                        // dirty and the purchase info exists but has neither a purchase nor
                        // product details. A null info, or an available free work, leaves the row
                        // unchanged.
                        if (!controller.dirty && info != null && !info.hasPurchase() &&
                                info.productDetails == null) {
                            unavailableView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (!work.preRelease()) {
                    // Unavailable works that are pre-release show nothing. For an availability
                    // value other than the two checked below, the notice becomes visible but keeps
                    // the text it already had.
                    unavailableView.setVisibility(View.VISIBLE);
                    if (availability == Work.Availability.NOT_AVAILABLE_REGION) {
                        unavailableView.setText(R.string.series_unavailable_geo);
                    } else if (availability == Work.Availability.NOT_AVAILABLE) {
                        unavailableView.setText(R.string.series_unavailable_default);
                    }
                }
            } else if (download.getState() == AssetSource.DownloadStatus.DownloadState.COMPLETE) {
                // Otherwise, if the download is complete, show the remove button
                removeButton.setVisibility(Button.VISIBLE);
            }
        }
    }

    public WorkListAdapter(final Context context, final List<WorkDownloadTask> works) {
        super();

        this.context = context;
        this.works = works;
    }

    /**
     * The list is kept by reference. notifyDataSetChanged rebinds every visible row.
     */
    public void setWorks(final LinkedList<WorkDownloadTask> works) {
        this.works = works;

        notifyDataSetChanged();
    }

    @Override
    public ListHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.work_list_view_entry, parent, false);

        return new ListHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListHolder holder, final int position) {
        final WorkDownloadTask task = works.get(position);
        final Work work = task.work;

        holder.titleView.setText(work.subName);

        holder.dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));

        holder.loadCover(work, context);

        // Set remove button listener
        holder.removeButton.setVisibility(View.INVISIBLE);
        // Both conditional views start out hidden on each bind. The update call below may make one
        // of them visible again.
        holder.unavailableView.setVisibility(View.GONE);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.onRemoveClicked();
            }
        });

        // Stop observing the holder's previous work, add observer to work and set controller for button
        if (null != holder.readButton.getController()) {
            // Moving the observer keeps a recycled row from repainting with another work's
            // download progress.
            holder.readButton.getController().deleteObserver(holder);
        }
        task.addObserver(holder);
        holder.readButton.setController(task);

        // Applies the task's current state right away. This is what can reveal the notice or the
        // remove button on a freshly bound row.
        holder.update(task, null);

        holder.readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.startReading();
            }
        });

        // Add work launch on content frame click
        holder.contentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = WorkActivity.createIntent(context,
                        work.id);

                context.startActivity(intent);
            }
        });

        // Add feature icons
        holder.featureIcons.removeAllViews();

        // The icon strip was cleared above because recycled rows keep the icons of their previous
        // work.
        final Features features = work.features;

        // Null features, or a feature count of zero, add no icons. Otherwise each true flag adds
        // one icon, in the fixed order motion, pano, parallax, sound, spread. For example, pano
        // and sound set gives two icons in that order.
        if (null != features && (features.numberOfFeatures() > 0)) {
            final Resources resources = context.getResources();
            // One LayoutParams instance is shared by all icons in the row, so they all get the
            // same end margin.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // getDimension returns pixels as a float, which is truncated to int here.
            params.setMarginEnd((int) resources.getDimension(R.dimen.series_work_margin));

            // Add feature icon view for each feature...
            if (work.features.motion) {
                addFeatureIcon(R.drawable.feature_motion, holder, params);
            }

            if (work.features.pano) {
                addFeatureIcon(R.drawable.feature_pano, holder, params);
            }

            if (work.features.parallax) {
                addFeatureIcon(R.drawable.feature_parallax, holder, params);
            }

            if (work.features.sound) {
                addFeatureIcon(R.drawable.feature_sound, holder, params);
            }

            if (work.features.spread) {
                addFeatureIcon(R.drawable.feature_spread, holder, params);
            }
        }

        // Hidden first for recycled rows. It shows only when subscriptions are enabled and the
        // work has at least one subscription.
        holder.subscriptionNameView.setVisibility(View.GONE);
        if (Application.properties.isSubscriptionsEnabled()) {
            if (!work.subscriptions.isEmpty()) {
                final String subscriptionName = Application.properties.getSubscriptionName();

                holder.subscriptionNameView.setText(subscriptionName);

                holder.subscriptionNameView.setVisibility(View.VISIBLE);
            }
        }

        final String badge = work.badge;

        // A null or empty badge keeps the badge view hidden.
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
            // Calls deleteObservers on every task in the current list, so rows stop receiving
            // download updates after detaching.
            task.deleteObservers();
        }
    }

    /**
     * Builds the icon view with the adapter's context and sets the drawable as the view's
     * background, not its image source.
     */
    private void addFeatureIcon(final int featureResource,
                                final ListHolder holder, final LinearLayout.LayoutParams params) {
        final ImageView imageView = new ImageView(this.context);

        imageView.setBackgroundResource(featureResource);
        imageView.setLayoutParams(params);

        holder.featureIcons.addView(imageView);
    }

    @Override
    public int getItemCount() {
        return works.size();
    }
}
