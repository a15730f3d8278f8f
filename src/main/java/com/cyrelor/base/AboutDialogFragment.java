/*
 * Builds the about dialog when the fragment is asked for one: its title is the app's name and its
 * message a version line read from the package manager, with a single OK button.
 */
package com.cyrelor.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyrelor.reader.R;

/**
 * The about dialog of the drawer's footer: the app's name and its version.
 */
public class AboutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version = "";
        // If the package lookup fails, version keeps its initial value and the dialog still opens,
        // just without a version line.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = getString(R.string.version_label, info.versionName, String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(version)
                .setPositiveButton(R.string.ok_label, null)
                .create();
    }
}
