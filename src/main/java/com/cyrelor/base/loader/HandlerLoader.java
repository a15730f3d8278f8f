package com.cyrelor.base.loader;

import android.content.Context;
import android.os.Handler;

/**
 * Loader that keeps its last result and delivers it through a Handler.
 */
public abstract class HandlerLoader<D> extends a.k.b.b_2<D> {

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
    protected void I() {
        super.I();

        if (result != null) {
            b(result);
        }

        // Start a new load when O() reports a change or nothing is cached yet.
        if (O() || result == null) {
            startLoad();
        }
    }

    @Override
    protected void H() {

        super.H();

        J();

        // Release the cached result.
        result = null;
    }

    @Override
    protected void J() {
    }

    /**
     * The result is cleared before I(), so I() always sees null and calls startLoad().
     */
    @Override
    protected void G() {
        super.G();

        // Drop the cached result and start loading again.
        result = null;

        I();
    }

    @Override
    public void b(final D result) {

        // The B() check happens when b() is called, not when the posted delivery runs. The result
        // is cached even if C() is false.
        if (B()) {
            return;
        }
        this.result = result;
        if (C()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HandlerLoader.super.b(result);
                }
            });
        }
    }

    protected abstract void startLoad();
}
