/*
 * Loads, in the background, the works on the device that the user holds subscriptions for. A null
 * subscription store, no subscription or an empty id list each produce a result with a null
 * collection. Otherwise the device works are matched against the subscribed ids and grouped by
 * series through CollectionBuilder with the requested sort type.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.core.util.IdUtils;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.base.loader.ResultLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * Returns the works on the device that the user is subscribed to,
 * grouped by series.
 *
 */
public class SubscribedWorksLoader extends ResultLoader<BrowseResultFactory.CollectionResult> {

    /**
     * Passed unchanged to CollectionBuilder.groupWorksBySeries, where 1 sorts sections in reverse
     * name order and any other value sorts them in name order.
     */
    private int sortType;

    public SubscribedWorksLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    @Override
    public BrowseResultFactory.CollectionResult loadInBackground() {
        Context context = getContext();
        Application app = (Application) context.getApplicationContext();

        SubscriptionStore subscriptions = app.getSubscriptions();
        boolean isSubscribed = false;
        // Obtains the session instance; the result is not used
        UserSession.getInstance(context);
        if(subscriptions != null && subscriptions.isSubscribed()) {
            isSubscribed = true;
        }

        if(isSubscribed) {
            // Gather all works on local storage
            LinkedList<Work> worksOnDevice = WorkContentStore.getInstance().getWorksOnDevice();
            LinkedList<Work> subscribedWorks = new LinkedList<Work>();

            // Get the ids of the works the user is subscribed to
            List<String> subscribedWorkIds = subscriptions.getWorkIds();
            boolean subscribed = !subscribedWorkIds.isEmpty();

            if(subscribed) {
                // Each subscribed id is checked against every device work, so the cost is ids
                // times works, and an id listed twice adds its work twice. groupWorksBySeries keys
                // works by sortableName, so such duplicates collapse there.
                for (String subscribedWorkId : subscribedWorkIds) {
                    for (Item rawWork : worksOnDevice) {
                        Work work = (Work) rawWork;
                        // Only the device id is sanitized; the subscribed ids are compared exactly
                        // as returned.
                        String sanitizedWorkId = IdUtils.sanitize(work.id);
                        if (sanitizedWorkId.equals(subscribedWorkId)) {
                            subscribedWorks.add(work);
                        }
                    }
                }
                return BrowseResultFactory.createResult(CollectionBuilder.groupWorksBySeries(subscribedWorks, getContext(), sortType), true);
            } else {
                return BrowseResultFactory.createResult(null, true);
            }
        } else {
            return BrowseResultFactory.createResult(null, true);
        }
    }
}
