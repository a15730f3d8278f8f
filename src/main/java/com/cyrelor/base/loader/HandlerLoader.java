package com.cyrelor.base.loader;

import android.content.Context;
import android.os.Handler;

/**
 * Loader that keeps its last result and delivers it through a Handler.
 */
public abstract class HandlerLoader<D> extends androidx.loader.content.Loader<D> {

    private D result;
    protected Handler handler;

    public HandlerLoader(Context context) {
        super(context);
        result = null;
        // Handler() binds to the Looper of the thread running this constructor, so results are
        // posted to that thread.
        handler = new Handler();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (result != null) {
            deliverResult(result);
        }

        // Start a new load when takeContentChanged() reports a change or nothing is cached yet.
        if (takeContentChanged() || result == null) {
            startLoad();
        }
    }

    @Override
    protected void onReset() {

        super.onReset();

        onStopLoading();

        // Release the cached result.
        result = null;
    }

    @Override
    protected void onStopLoading() {
    }

    /**
     * The result is cleared before onStartLoading(), so it always sees null and calls startLoad().
     */
    @Override
    protected void onForceLoad() {
        super.onForceLoad();

        // Drop the cached result and start loading again.
        result = null;

        onStartLoading();
    }

    @Override
    public void deliverResult(final D result) {

        // The isReset() check happens when deliverResult() is called, not when the posted
        // delivery runs. The result is cached even if isStarted() is false.
        if (isReset()) {
            return;
        }
        this.result = result;
        if (isStarted()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HandlerLoader.super.deliverResult(result);
                }
            });
        }
    }

    protected abstract void startLoad();
}
