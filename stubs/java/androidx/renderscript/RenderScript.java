package androidx.renderscript;

import android.content.Context;

/**
 * Stand-in for androidx.renderscript.RenderScript (the support RenderScript, which no served
 * artifact provides): the context that the stand-in scripts and allocations are made in. The work
 * is done in plain Java, so it holds nothing.
 */
public class RenderScript {

    /**
     * Ignores context and starts no RenderScript runtime.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
