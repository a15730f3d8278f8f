/*
 * Shows one work's header: cover, name, sub-name, release date, an optional subscription label and
 * badge, read and remove buttons, and an unavailability notice. bind() looks up the child views
 * and their layout params on first use and fills in the texts. It then registers as an Observer of
 * the WorkDownloadTask and calls update() at once, so the buttons match the current download
 * state. update() runs its changes on the UI thread and only ever reveals views; bind() and
 * onRemoveClicked() are what hide them. onMeasure() resizes the cover and buttons to the layout's
 * column width on every pass, so bind() must run before the first measure, because bind() fills
 * the params fields.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.ObserverBase;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Header view showing a work's cover, details and read/remove actions.
 */
public class WorkHeaderView extends LinearLayout implements Observer {
    private ImageView coverView;
    private TextView nameView;
    private TextView subNameView;
    private TextView dateView;
    private TextView subscriptionView;
    private TextView badgeView;
    private FrameLayout frameView;
    private Button removeButton;
    private WorkProgressButton readButton;
    private TextView unavailableView;
    private LinearLayout textArea;

    // screen density
    private static float sDensity = -1f;

    // params for relayouts
    private FrameLayout.LayoutParams coverParams;
    private LinearLayout.LayoutParams textAreaParams;
    private LinearLayout.LayoutParams frameParams;
    private LinearLayout.LayoutParams removeParams;
    private LinearLayout.LayoutParams readParams;
    private FrameLayout.LayoutParams unavailableParams;

    private WorkDownloadTask controller;
    private Work work;
    /**
     * Width-to-height ratio of the cover, used by onMeasure. applyCover replaces it only when the
     * work has a nonzero ratio, so otherwise an earlier work's ratio carries over.
     */
    private float aspectRatio = 0.75f;

    public WorkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Density is read once and then shared by all instances through the static field.
        if (sDensity == -1f)
            sDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unobserve();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ImageLayoutManager manager = ImageLayoutManager.getInstance();
        ImageLayoutManager.Layout layout = manager.getLayout(getResources());

        int width = layout.columnWidth;
        // Height is width divided by the ratio: a 300 px column at 0.75 gives a 400 px cover.
        float height = width / aspectRatio;

        coverParams.width = width;
        coverParams.height = (int)height;
        // update cover params
        coverView.setLayoutParams(coverParams);

        // update text area params
        textAreaParams.weight = layout.columnWidth;
        textArea.setLayoutParams(textAreaParams);

        // update download remove params
        removeParams.width = layout.columnWidth;
        removeButton.setLayoutParams(removeParams);

        // update download read params
        readParams.width = layout.columnWidth;
        readButton.setLayoutParams(readParams);

        // update unavailable view params
        unavailableParams.width = layout.columnWidth;
        // A fixed 30 dp turned into pixels, for example 60 px at density 2.
        unavailableParams.height = (int) (30 * sDensity);
        unavailableView.setLayoutParams(unavailableParams);

        // The child params are set before super.onMeasure so that this same pass measures the
        // children at their new sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Ignores notifications from any task other than the one bound now, such as a task left
        // over from an earlier bind.
        if (controller != observable)
            return;

        // Assumes the view's context is an Activity. View changes are posted to the UI thread
        // whatever thread called notifyObservers.
        final Activity activity = (Activity)getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable, because unobserve() may have cleared
                // controller before the runnable ran.
                if (controller == null || readButton == null)
                    return;

                readButton.bind(controller);
                // This method only ever makes views visible and never hides them. bind() resets
                // the remove button and the unavailable notice, and onRemoveClicked hides the
                // button again.
                if (controller.download == null) {
                    Work work = controller.work;
                    Work.Availability availability = work.availability();
                    if (availability == Work.Availability.AVAILABLE) {
                        if (work.paid) {
                            BillingManager.SkuInfo skuInfo = controller.findOwnedPurchase();
                            // For a paid work, the notice shows only when the task is not dirty
                            // and an owned-purchase entry exists that has neither a purchase nor
                            // product details. A null skuInfo leaves the notice hidden.
                            if (!controller.dirty && (skuInfo != null && !skuInfo.hasPurchase() && skuInfo.productDetails == null)) {
                                unavailableView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (!work.preRelease()) {
                        // A work that is neither available nor pre-release shows the notice. Its
                        // text is set only for the region and plain not-available cases; any other
                        // value keeps the current text.
                        unavailableView.setVisibility(View.VISIBLE);
                        if (availability == Work.Availability.NOT_AVAILABLE_REGION) {
                            unavailableView.setText(R.string.series_unavailable_geo);
                        }
                        else if (availability == Work.Availability.NOT_AVAILABLE) {
                            unavailableView.setText(R.string.series_unavailable_default);
                        }
                    }
                } else if (controller.download.getState() == AssetSource.DownloadStatus.DownloadState.COMPLETE) {
                    removeButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(final Work work, final WorkDownloadTask controller, final OnClickListener listener) {
        // Detaches from the previous task first, so that task's notifications stop reaching this
        // reused view.
        unobserve();

        this.work = work;
        this.controller = controller;

        // View lookups run once per instance. The cover's click listener is set only here, so
        // later binds keep the first listener.
        if (coverView == null) {
            // grab the view references
            coverView = (ImageView) findViewById(R.id.cover);
            coverView.setOnClickListener(listener);
            textArea = (LinearLayout) findViewById(R.id.text_area);
            nameView = (TextView) findViewById(R.id.name);
            subNameView = (TextView) findViewById(R.id.subname);
            dateView = (TextView) findViewById(R.id.date);
            subscriptionView = (TextView) findViewById(R.id.subscription_name);
            badgeView = (TextView) findViewById(R.id.badge_textview);
            frameView = (FrameLayout) findViewById(R.id.work_header_frame);
            removeButton = (Button) findViewById(R.id.remove);
            readButton = (WorkProgressButton) findViewById(R.id.read);
            unavailableView = (TextView) findViewById(R.id.unavailable);

            // grab layout params
            coverParams = (FrameLayout.LayoutParams) coverView.getLayoutParams();
            textAreaParams = (LinearLayout.LayoutParams) textArea.getLayoutParams();
            frameParams = (LinearLayout.LayoutParams) frameView.getLayoutParams();
            removeParams = (LinearLayout.LayoutParams) removeButton.getLayoutParams();
            readParams = (LinearLayout.LayoutParams) readButton.getLayoutParams();
            unavailableParams = (FrameLayout.LayoutParams) unavailableView.getLayoutParams();

        }

        coverView.setContentDescription(work.fullName);
        applyCover(work);
        nameView.setText(work.name);
        subNameView.setText(work.subName);
        // Formats the release date as the full month name, the day and a four-digit year.
        dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));

        // The button starts hidden on every bind, and update() shows it again only for a completed
        // download. The unavailable notice likewise starts hidden.
        removeButton.setVisibility(View.INVISIBLE);
        unavailableView.setVisibility(View.GONE);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onRemoveClicked(); }
        });
        readButton.setController(controller);
        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onReadClicked(); }
        });

        // subscription header view
        subscriptionView.setVisibility(GONE);
        if(Application.properties.isSubscriptionsEnabled()) {
            // show the subcription name if applicable
            if(!work.subscriptions.isEmpty()){
                String subscriptionName = Application.properties.getSubscriptionName();
                subscriptionView.setText(subscriptionName);
                subscriptionView.setVisibility(VISIBLE);
            }
        }

        String badge = work.badge;
        badgeView.setVisibility(GONE);
        if (!TextUtils.isEmpty(badge)) {
            // show the badge if there is any
            badgeView.setText(badge);
            badgeView.setVisibility(VISIBLE);
        }

        // Registers before the immediate update(), so the view reflects both the present state and
        // any later change.
        controller.addObserver(this);
        update(controller, null);

        // once laid out, size the spacer frame to fill the space between the date and the bottom of the cover
        frameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, a cover bottom of 400 and a date bottom of 250 give a 150 px frame.
                int height = (coverView.getBottom() - dateView.getBottom());
                frameParams.height = height;
                frameView.setLayoutParams(frameParams);
                // Removed after the first callback, so the frame is sized once per bind rather
                // than on every layout pass.
                frameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Deletes the stored content and logs two analytics events. It then refreshes the task's
     * download status and runs update() again, so the read button reflects the deletion.
     */
    public void onRemoveClicked() {
        if (work == null || controller == null || removeButton == null) {
            Log.e("WorkHeaderView" , "work, controller or removeButton is null onRemoveClicked()");
            return;
        }
        WorkContentStore.getInstance().deleteWork(work.id);
        AnalyticsManager.getInstance().trackWorkDeleted(work.id);
        AnalyticsManager.getInstance().trackBrowseWorkDeleted(work.id);
        controller.refreshDownloadStatus();
        update(controller, null);
        // Hidden after update(), because update() never hides views. On the UI thread,
        // runOnUiThread runs the update at once, before this line.
        removeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Clearing controller makes update() ignore the old task, and makes any pending update()
     * runnable return early.
     */
    public void unobserve() {
        if (controller != null) {
            controller.deleteObserver(this);
            controller = null;
        }
    }

    public void applyCover(Work work) {
        if (work == null)
            return;
        if (work.originalAspectRatio != 0.0f) {
            aspectRatio = work.originalAspectRatio;
        }

        // Prefers originalCover and falls back to cover. If both are null, no image is requested
        // and the view keeps whatever it showed.
        Map<String, String> coverSizes = work.originalCover;
        if (coverSizes == null) {
            coverSizes = work.cover;
            if (coverSizes == null)
                return;
        }

        ImageLayoutManager manager = ImageLayoutManager.getInstance();
        ImageLayoutManager.Layout layout = manager.getLayout(getResources());
        int width = layout.columnWidth;

        // The URL is built from the size map, the current ratio and the column width.
        String coverUrl = CoverUrlBuilder.buildUrl(coverSizes, aspectRatio, width);
        Picasso.with(getContext())
                .load(coverUrl)
                .into(coverView);
    }

    /**
     * Disables the read button first to block repeated taps. Of the paths below, only the update
     * dialog's read and dismiss callbacks enable it again here.
     */
    public void onReadClicked() {
        readButton.setEnabled(false);

        AssetSource.DownloadStatus status = controller.download;
        final Context context = getContext();

        // With no download record, the purchase flow starts. With a complete download, the work
        // opens, after the update dialog when an update exists. Any other state cancels the
        // download.
        if (status == null) {
            controller.startPurchase();
            AnalyticsManager.getInstance().trackWorkDownload(controller.work.id);
        } else if (status.isComplete()) {
            if (controller.updateAvailable) {
                controller.showUpdateDialog(context, new ObserverBase.LoadCallback() {
                    @Override
                    public void onUpdate() {
                        AnalyticsManager.getInstance().trackWorkUpdateDo(controller.work.id);
                    }
                    @Override
                    public void onRead()
                    {
                        Work work = controller.work;
                        context.startActivity(ReaderActivity.createIntent(context, work.id, work.rightToLeft));
                        AnalyticsManager.getInstance().trackWorkUpdateRead(controller.work.id);
                        readButton.setEnabled(true);
                    }
                    @Override
                    public void onDismiss() {
                        readButton.setEnabled(true);
                    }
                });
                AnalyticsManager.getInstance().trackWorkUpdatePrompt(controller.work.id);
            } else {
                context.startActivity(ReaderActivity.createIntent(context, controller.work.id, controller.work.rightToLeft));
                AnalyticsManager.getInstance().trackWorkRead(controller.work.id);
            }

        } else {
            controller.cancelDownload();
            AnalyticsManager.getInstance().trackWorkCancel(controller.work.id);
        }
    }
}
