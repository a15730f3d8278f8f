/*
 * Asks the package manager for activities that accept a VIEW intent on the parsed url; no match
 * means no app can open it.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Link helpers. */
public class UrlUtils {

    /** True when some installed app can open the url. */
    public static boolean canOpen(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
