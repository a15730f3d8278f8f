package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric (not served): starts the kits it is given, once per process. */
public class Fabric {

    private static Fabric instance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext());
            }
        }
        return instance;
    }
}
