/*
 * Specializes ItemNotification for series: loadItem asks the API client for the series with itemId
 * and passes that call to load, and a tap builds a series intent.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Item;

/**
 * Notification for a series: a tap opens the series.
 */
final class SeriesNotification extends ItemNotification {

    SeriesNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected void loadItem(Context context) {
        load(ApiFactory.getApiClient(context).series(itemId));
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // Only itemId is used; the loaded item is ignored.
        return NotificationScheduler.intentFactory.createSeriesIntent(context, itemId);
    }

    @Override
    protected String getType() {
        return "series";
    }
}
