/*
 * Builds and posts a system notification for one content item, choosing its kind from a type
 * string. create() picks the subclass, show() checks suppression and asks the subclass to load the
 * item, and either the subclass or load() hands the loaded item to onLoadSuccess().
 * onLoadSuccess() optionally fetches a large cover image, builds a back stack from the optional
 * series intent and the required target intent, applies vibration and sound settings, and posts
 * the notification only if suppression still allows it. Subclasses supply loading, the target
 * intent and the analytics type, and may override the series intent, the suppression rule and the
 * image source.
 */
package com.cyrelor.base.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.core.util.NetworkUtils;
import com.cyrelor.base.net.models.Item;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Callback;

/**
 * Each instance serves one item; its four fields are set once in the constructor and read
 * throughout the load-and-post flow.
 */
public abstract class ItemNotification {

    private static final String TAG = "ItemNotification";
    protected final String itemId;
    protected final Context context;
    protected final String source;
    protected final String message;

    protected ItemNotification(Context context, String source, String itemId, String message) {
        this.context = context;
        this.source = source;
        this.itemId = itemId;
        this.message = message;
    }

    /**
     * Returns null for an unrecognised type, so callers must null-check; a null type makes the
     * String switch throw NullPointerException.
     */
    public static ItemNotification create(Context context, String src, String itemId, String type, String message) {

        switch (type) {
            case "work":
                return new WorkNotification(context, src, itemId, message);
            case "video":
                return new VideoNotification(context, src, itemId, message);
            case "series":
                return new SeriesNotification(context, src, itemId, message);
            case "category":
                return new CategoryNotification(context, src, itemId, message);
            case "collection":
                return new CollectionNotification(context, src, itemId, message);
            default:
                Log.e(TAG, "unhandled notification type=" + type);
                return null;
        }
    }

    /**
     * Nothing is posted right away; loadItem only starts the work, and posting happens later in
     * onLoadSuccess.
     */
    public void show() {
        if (shouldNotify()) {
            loadItem(context);
        }
    }

    protected boolean shouldNotify() {
        return !NotificationScheduler.getInstance().isSuppressedId(itemId);
    }

    protected abstract void loadItem(Context context);

    /**
     * Blocks while downloadBigImage fetches or decodes the cover, then builds and posts the
     * notification.
     */
    protected void onLoadSuccess(final Item item) {
        Log.d(TAG, "loadSuccess: item=" + item.fullName + ", message=" + message);

        Bitmap largeIcon = null;

        // A failed image fetch, or running out of memory, only downgrades the result to a plain
        // notification without the big picture.
        try {
            largeIcon = downloadBigImage(item);
        } catch (IOException | OutOfMemoryError e) {
            Log.i(TAG, "loadSuccess: big picture fetch failed", e);
        }


        // Create the stack builder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // add the series if we can
        final Intent seriesIntent = getSeriesIntent(item);
        // When present, the series screen goes under the target in the back stack, so pressing
        // Back from the target lands on it; the base class never supplies one.
        if (seriesIntent != null) {
            seriesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(seriesIntent);
        }

        // Add the target intent to be run when notification is clicked
        final Intent targetIntent = getTargetIntent(item);
        // Without a target intent there is nothing to open, so no notification is posted at all.
        if (targetIntent == null) {
            Log.w(TAG, "onItemSuccess: getTarget returned null for id=" + item.id);
            return;
        }

        targetIntent.putExtra("source", source);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        stackBuilder.addNextIntent(targetIntent);

        // Using the item id's hash as the request code gives each item its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras when one with that code already exists.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(item.id.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "item_notification_channel");
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(message);
        builder.setSmallIcon(R.drawable.stat_notify_logo);
        builder.setContentTitle(item.fullName);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);

        // start with vibration value
        int defaults = NetworkUtils.vibrateEnabled(context) ? NotificationCompat.DEFAULT_VIBRATE : 0;

        // add the sound flag if we need to
        if (!NotificationScheduler.getInstance().isSuppressed() && NetworkUtils.soundEnabled(context)) {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }

        // set the flags we accumulated
        builder.setDefaults(defaults);

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Notification notification;
        // The big picture style is used only when an image was obtained; its summary line repeats
        // the message.
        if (largeIcon == null) {
            notification = builder.build();
        } else {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
            bigPictureStyle.bigPicture(largeIcon);
            bigPictureStyle.setSummaryText(message);
            notification = bigPictureStyle.build();
        }

        // Suppression is checked again because the suppressed set can change while the item and
        // image were loading.
        if (shouldNotify()) {
          // On API 26+ the channel must exist before posting to it; creating it again with the
          // same id is allowed, so it is done before every post.
          createChannel();
          NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          if (notifyMgr != null) {
              // Tag item.id with id 1 is the same pair that cancelNotification and cancelAll
              // cancel, and a later post for the same item replaces this one.
              notifyMgr.notify(item.id, 1, notification);
          }
          AnalyticsManager.getInstance().trackNotificationPosted(source, itemId, getType()); // gather stats
        }
    }

    /**
     * Blocking HTTP fetch; an IOException from the request reaches the caller, while a null URL
     * means there is no image.
     */
    protected Bitmap downloadBigImage(Item item) throws IOException {
        Bitmap largeIcon = null;
        final String url = CoverUrlBuilder.buildUrl(item.cover, 16f / 9f, 1024);
        if (url == null) {
            return null;
        }
        // A new OkHttpClient is created on each call.
        OkHttpClient httpClient = new OkHttpClient();
        Request httpRequest = new Request.Builder().url(url).build();
        Response httpResponse = httpClient.newCall(httpRequest).execute();

        try {
            largeIcon = BitmapFactory.decodeStream(httpResponse.body().byteStream());
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "downloadBigImage: out of memory error, no big image: ", e);
        } finally {
            // The response is closed in every case, even when decoding fails or runs out of
            // memory.
            httpResponse.close();
        }
        return largeIcon;
    }

    protected Intent getSeriesIntent(Item item) {
        return null;
    }

    protected abstract Intent getTargetIntent(Item item);

    protected abstract String getType();

    /**
     * A failed load is only logged, so no notification appears for that item.
     */
    protected void onLoadFailure(Throwable t) {
        Log.d(TAG, "onItemFailure: " + t.getMessage());

    }

    /** Loads the item from the server; a successful answer is posted (on the network thread). */
    protected <T extends Item> void load(Call<T> call) {
        // A response that is unsuccessful or has no body calls neither onLoadSuccess nor
        // onLoadFailure, so it is silently dropped.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, retrofit2.Response<T> response) {
                if (response.isSuccessful() && response.body() != null) {
                    onLoadSuccess(response.body());
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                onLoadFailure(t);
            }
        });
    }

    /**
     * The channel id here must match the one passed to NotificationCompat.Builder in
     * onLoadSuccess.
     */
    private void createChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Item download channel";
            String description = "Channel shows notifications when books are downloaded";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("item_notification_channel", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

}
