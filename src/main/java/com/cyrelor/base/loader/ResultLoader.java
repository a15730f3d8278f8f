package com.cyrelor.base.loader;

import android.content.Context;

/**
 * Loader that keeps its last result and tracks whether a forced load is still pending.
 */
public abstract class ResultLoader<D> extends androidx.loader.content.AsyncTaskLoader<D> {

    private D result;
    private boolean pendingLoad;

    /**
     * pendingLoad is true only from a forced load in onStartLoading() until deliverResult(),
     * onStopLoading() or onReset() clears it.
     */
    public ResultLoader(Context context) {
        super(context);
        result = null;
        pendingLoad = false;
    }

    @Override
    protected void onReset() {
        // onStopLoading() runs after super.onReset(), and the cached result is dropped last.
        pendingLoad = false;

        super.onReset();

        onStopLoading();

        // Release the cached result.
        result = null;
    }


    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // The cached result is delivered before any reload, so the caller gets the old data at
        // once and fresh data later.
        if (result != null) {
            deliverResult(result);
        }

        // Force a new load when takeContentChanged() reports a change or nothing is cached yet.
        if (takeContentChanged() || result == null) {
            pendingLoad = true;
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        pendingLoad = false;

        cancelLoad();
    }

    public boolean isPendingLoad() {
        return pendingLoad;
    }

    @Override
    public void deliverResult(D result) {
        // pendingLoad is cleared on every delivery, including one dropped by the isReset() check.
        pendingLoad = false;
        if (isReset()) {
            return;
        }
        this.result = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

}
