package com.cyrelor.base.loader;

import android.content.Context;

/**
 * Loader that keeps its last result and tracks whether a forced load is still pending.
 */
public abstract class ResultLoader<D> extends a.k.b.a_2<D> {

    private D result;
    private boolean pendingLoad;

    /**
     * pendingLoad is true only from a forced load in I() until b(), J() or H() clears it.
     */
    public ResultLoader(Context context) {
        super(context);
        result = null;
        pendingLoad = false;
    }

    @Override
    protected void H() {
        // J() runs after super.H(), and the cached result is dropped last.
        pendingLoad = false;

        super.H();

        J();

        // Release the cached result.
        result = null;
    }


    @Override
    protected void I() {
        super.I();

        // The cached result is delivered before any reload, so the caller gets the old data at
        // once and fresh data later.
        if (result != null) {
            b(result);
        }

        // Force a new load when O() reports a change or nothing is cached yet.
        if (O() || result == null) {
            pendingLoad = true;
            y();
        }
    }

    @Override
    protected void J() {
        pendingLoad = false;

        v();
    }

    public boolean isPendingLoad() {
        return pendingLoad;
    }

    @Override
    public void b(D result) {
        // pendingLoad is cleared on every delivery, including one dropped by the B() check.
        pendingLoad = false;
        if (B()) {
            return;
        }
        this.result = result;
        if (C()) {
            super.b(result);
        }
    }

}
