/*
 * Registers a factory with NotificationScheduler that turns notification content into intents for
 * this app's activities: work, web work, series, video and reader screens. It then sets deviceType
 * from the screen size class. Both steps happen before super.onCreate(), so they are already set
 * when the base class's onCreate() runs.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.notifications.NotificationScheduler;

public class Application extends com.cyrelor.base.Application {

    @Override
    public void onCreate() {
        NotificationScheduler.setIntentFactory(new NotificationScheduler.IntentFactory() {
            @Override
            public Intent createWorkIntent(Context context, String contentId, String contentType) {
                // Work notifications open DrawerActivity on the store drawer, carrying the content
                // id and type.
                return DrawerActivity.createIntentWithExtras(
                        context,
                        contentId,
                        contentType,
                        getString(R.string.drawer_store),
                        0,
                        true);
            }

            @Override
            public Intent createWebWorkIntent(Context context, String workId) {
                return WorkActivity.createIntent(context, workId);
            }

            @Override
            public Intent createSeriesIntent(Context context, String seriesId) {
                return SeriesActivity.createIntent(context, seriesId);
            }

            @Override
            public Intent createVideoIntent(Context context, Video video) {
                return VideoActivity.createIntent(context, video);
            }

            @Override
            public Intent createReaderIntent(Context context, String workId, boolean viewProduct) {
                return ReaderActivity.createIntent(context, workId, viewProduct);
            }
        } );

        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size class. LARGE and
        // XLARGE become TABLET, while SMALL, NORMAL and UNDEFINED become PHONE.
        int screenSize = this.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            deviceType = DeviceType.TABLET;
        } else {
            deviceType = DeviceType.PHONE;
        }

        super.onCreate();
    }
}
