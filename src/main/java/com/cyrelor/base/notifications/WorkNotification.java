/*
 * Notification for a work whose choices all follow one download status captured at construction.
 * When the script is complete, the work and its cover come from the local content store, the
 * target opens the reader and the parent is the series screen or the web work page; otherwise it
 * falls back to the API, the network cover and the web work page. A "finish" reminder is dropped
 * for a work that has a read record marking it finished.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyrelor.base.content.AssetSource.DownloadStatus;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.ReaderStore;

import java.io.IOException;
import java.io.InputStream;


/**
 * Notification for a work. Uses the locally stored script when it is complete.
 */
final public class WorkNotification extends ItemNotification {

    /**
     * Snapshot taken once; a download that finishes after construction does not change this
     * instance's choices.
     */
    final DownloadStatus scriptState;

    public WorkNotification(Context context, String source, String workId, String message) {
        super(context, source, workId, message);
        scriptState = WorkContentStore.getInstance().getStatus(itemId);
    }

    private boolean isFinished() {
        ReaderStore.ReadPosition pos = ReaderStore.getInstance(context).getLastRead(itemId);
        return pos != null && pos.finished;
    }

    /**
     * True when any read position exists for the work, finished or not.
     */
    private boolean hasDownloadRecord() {
        return ReaderStore.getInstance(context).getLastRead(itemId) != null;
    }

    @Override
    protected void loadItem(Context context) {

        // try cache first
        if ( (scriptState != null) && scriptState.isComplete() ) {
            try {
                final Work work = WorkContentStore.getInstance().loadWork(itemId);
                if (work != null) {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            onLoadSuccess(work);
                        }
                    };
                    t.start();
                    return;
                }
            } catch (IOException e) {
                Log.w("WorkNotification", "getItem: script provider load failed", e);
            }
        }

        // fall back to server.
        load(ApiFactory.getApiClient(context).work(itemId));
    }

    @Override
    protected Intent getSeriesIntent(Item item) {

        if (item == null) {
            return null;
        }

        String seriesId = null;

        // Assumes the loaded item is a Work.
        Work work = (Work) item;
        boolean complete = false;
        if ((scriptState != null) && scriptState.isComplete()) {
            complete = true;
            if (work.series != null) {
                seriesId = work.series.id;
            }
        }

        // An incomplete script gets no parent screen in the back stack.
        if (!complete) {
            return null;
        }

        // A missing or empty series id uses the web work page as the parent instead.
        return seriesId == null || seriesId.isEmpty() ?
                NotificationScheduler.intentFactory.createWebWorkIntent(context, itemId) :
                NotificationScheduler.intentFactory.createSeriesIntent(context, seriesId);

    }

    @Override
    protected Intent getTargetIntent(Item item) {
        if (item == null) {
            return null;
        }

        Work work = (Work) item;
        boolean complete = (scriptState != null) && scriptState.isComplete();
        // A complete script opens the reader, passing the work's reading direction; otherwise the
        // web work page opens.
        return complete ?
                NotificationScheduler.intentFactory.createReaderIntent(context, itemId, work.rightToLeft) :
                NotificationScheduler.intentFactory.createWebWorkIntent(context, itemId);
    }

    @Override
    protected String getType() {
        return "work";
    }

    @Override
    protected boolean shouldNotify() {

        // a finish notification is dropped once the user has finished the book,
        // unless there is no read record for it.
        return super.shouldNotify() && (!"finish".equals(source) || !isFinished() || !hasDownloadRecord());
    }

    @Override
    protected Bitmap downloadBigImage(Item item) throws IOException {
        // try cache first
        Bitmap largeIcon = null;

        // The local cover is tried only for a complete script; running out of memory is logged and
        // leaves largeIcon null.
        if ((scriptState != null) && scriptState.isComplete()) {

            try (InputStream stream = WorkContentStore.getInstance().openCoverStream(itemId)) {
                largeIcon = BitmapFactory.decodeStream(stream);
            } catch (OutOfMemoryError e) {

                //comic likely too large
                Log.w("WorkNotification", "downloadBigImage: out of memory error, fallback to item");
            }
        }

        // A null local result, from no local cover or a failed decode, falls back to the network
        // fetch in the base class.
        if (largeIcon == null) {
            return super.downloadBigImage(item);
        }
        return largeIcon;
    }
}
