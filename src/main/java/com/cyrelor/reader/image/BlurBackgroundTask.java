/*
 * Runs on a Timer thread and, when the context, view and URL are all present, posts a main-thread
 * job that loads the URL through Picasso with BlurDarkenTransformation into the ImageView, logging
 * and swallowing an OutOfMemoryError.
 */
package com.cyrelor.reader.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.cyrelor.base.blur.BlurDarkenTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.TimerTask;

public class BlurBackgroundTask extends TimerTask {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Context context;

    private ImageView imageView;

    private String url;

    public BlurBackgroundTask(Context context, ImageView imageView, String url) {
        this.context = context;
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    public void run() {
        // Any null field makes the run a no-op, and nothing is posted.
        if (this.context != null && this.url != null && this.imageView != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestCreator requestCreator = Picasso.with(context).load(url);
                        requestCreator.transform(new BlurDarkenTransformation(context));
                        requestCreator.into(imageView);
                    } catch (OutOfMemoryError error) {
                        Log.e("BlurBackgroundTask", "Exception = " + error.toString());
                    }
                }
            };
            // TimerTask.run executes on the Timer's own thread, but Picasso's into() must be
            // called on the main thread, so the handler is bound to the main looper.
            this.handler.post(runnable);
        }
    }
}
