/*
 * Recolors a dialog's platform title divider with the app's primary color. The divider's view id
 * and the color are looked up on the first call only and kept in static fields for every later
 * call. If the dialog's window has no such view, nothing changes.
 */
package com.cyrelor.base.loader;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.cyrelor.reader.R;

public class DialogDividerStyler extends androidx.fragment.app.DialogFragment {

    private static int titleDividerId = -1;
    private static int titleDividerColor = -1;

    public static void applyDividerColor(Context context, Dialog dialog) {

        // -1 means nothing is looked up yet, and both fields are filled together from the first
        // caller's resources.
        if (titleDividerId == -1) {
            Resources resources = context.getResources();
            titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
            titleDividerColor = resources.getColor(R.color.app_color_primary);
        }

        View titleDivider = dialog.getWindow().findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(titleDividerColor);
        }
    }

}
