/*
 * Specializes ItemNotification for collections: loadItem asks the API client for the collection
 * with itemId and passes that call to load, and a tap builds a work-list intent.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Item;

/**
 * Notification for a collection: a tap opens its list in the store.
 */
final class CollectionNotification extends ItemNotification {

    CollectionNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected void loadItem(Context context) {
        load(ApiFactory.getApiClient(context).collection(itemId));
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // The loaded item is not used: the intent is built from itemId and the type string alone.
        return NotificationScheduler.intentFactory.createWorkIntent(context, itemId, getType());
    }

    @Override
    protected String getType() {
        return "collection";
    }
}
