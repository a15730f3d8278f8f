/*
 * Base holder for list items that show a work's cover and a WorkProgressButton. startReading()
 * acts on the download task held by readButton: it purchases when there is no download record,
 * reads (with an update prompt when needed) when the download is complete, and cancels otherwise.
 * loadCover() fetches a fitted, center-cropped cover. update() rebinds the button whenever an
 * observed task sends a notification. coverView must be set before loadCover() runs, and
 * readButton before update() runs.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.reader.R;
import com.cyrelor.base.ObserverBase;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class WorkViewHolder extends RecyclerView.ViewHolder implements Observer {

    private static final String TAG = WorkViewHolder.class.getSimpleName();

    public WorkProgressButton readButton;
    public ImageView coverView;

    public WorkViewHolder(View itemView) {
        super(itemView);
    }

    public void startReading() {
        if (readButton == null) {
            return;
        }

        // Uses the task the button was bound to, so the button must carry a controller.
        final WorkDownloadTask controller = readButton.getController();
        final Context ctx = readButton.getContext();
        // The holder reference lets the dialog callbacks enable this holder's button again.
        final WorkViewHolder holder = this;

        // Disabled to block repeated taps. Only the update dialog's callbacks enable it again
        // here.
        readButton.setEnabled(false);
        AssetSource.DownloadStatus status = controller.download;
        if (status == null) {
            controller.startPurchase();
            AnalyticsManager.getInstance().trackWorkDownload(controller.work.id);
        } else if (status.isComplete()) {
            if (controller.updateAvailable) {
                controller.showUpdateDialog(ctx, new ObserverBase.LoadCallback() {
                    @Override
                    public void onUpdate() {
                        AnalyticsManager.getInstance().trackWorkUpdateDo(controller.work.id);
                    }
                    @Override
                    public void onRead()
                    {
                        Work work = controller.work;
                        ctx.startActivity(ReaderActivity.createIntent(ctx, work.id, work.rightToLeft));
                        AnalyticsManager.getInstance().trackWorkUpdateRead(controller.work.id);
                        holder.readButton.setEnabled(true);
                    }
                    @Override
                    public void onDismiss() {
                        holder.readButton.setEnabled(true);
                    }
                });
                AnalyticsManager.getInstance().trackWorkUpdatePrompt(controller.work.id);
            } else {
                Work work = controller.work;
                ctx.startActivity(ReaderActivity.createIntent(ctx, work.id, work.rightToLeft));
                AnalyticsManager.getInstance().trackWorkRead(controller.work.id);
            }

        } else {
            controller.cancelDownload();
            AnalyticsManager.getInstance().trackWorkCancel(controller.work.id);
        }
    }

    public void loadCover(Work work, Context ctx) {
        if (work == null)
            return;

        // Prefers originalCover over cover. If neither exists, nothing loads and the placeholder
        // is not applied.
        Map<String, String> coverSizes = work.originalCover;
        if (coverSizes == null) {
            coverSizes = work.cover;
            if (coverSizes == null)
                return;
        }

        ImageLayoutManager manager = ImageLayoutManager.getInstance();
        ImageLayoutManager.Layout layout = manager.getLayout(ctx.getResources());

        // Uses a fixed 0.75 ratio whatever the work's own ratio is. fit() and centerCrop() then
        // scale the image to fill coverView's measured size.
        String coverUrl = CoverUrlBuilder.buildUrl(coverSizes, 0.75, layout.columnWidth);
        Picasso picasso = Picasso.with(ctx);
        RequestCreator request = picasso.load(coverUrl);
        request.fit();
        request.centerCrop();
        request.placeholder(R.drawable.stat_notify_logo);
        request.into(coverView);
        coverView.setContentDescription(work.fullName);
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // Any Observable that is not a WorkDownloadTask is logged and ignored.
            readButton.bind((WorkDownloadTask) observable);
        } catch (ClassCastException e) {
            Log.e(TAG, "Observable object was not a WorkController: ", e);
        }
    }
}
