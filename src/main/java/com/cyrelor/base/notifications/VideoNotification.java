/*
 * Specializes ItemNotification for videos: loadItem asks the API client for the video with itemId,
 * and a tap builds the video intent from the loaded item itself.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Video;

/**
 * Notification for a video: a tap opens the video.
 */
final class VideoNotification extends ItemNotification {

    VideoNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected void loadItem(Context context) {
        load(ApiFactory.getApiClient(context).video(itemId));
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // The cast relies on loadItem having requested a video, so the item handed back is taken
        // to be a Video.
        return NotificationScheduler.intentFactory.createVideoIntent(context, (Video) item);
    }

    @Override
    protected String getType() {
        return "video";
    }
}
