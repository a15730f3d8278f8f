/*
 * Shows a radio group of sort choices and reports the user's choice to its parent fragment.
 * Attaching requires the parent to implement SortListener. When the view is created, the fragment
 * reads the starting sort type from its arguments, checks the matching button and only then
 * installs the change listener. Choosing a-to-z reports 0 and z-to-a reports 1; any other checked
 * id reports nothing.
 */
package com.cyrelor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.R;
import com.cyrelor.reader.interfaces.SortListener;

public class SortOptionsFragment extends Fragment {

    public static final String TAG = SortOptionsFragment.class.getSimpleName();

    private SortListener listener;
    private RadioGroup sortGroup;

    /**
     * Maps a sort type to a checked button. 0 checks a-to-z; 1, 2 and 3 check z-to-a. 4 and values
     * outside 0–4 leave the group unchanged.
     */
    private void applySortOption(final int sortOption) {
        switch (sortOption) {
            case 0:
                sortGroup.check(R.id.checkBox_a_to_z);
                // falls through
            case 4:
                Log.w(TAG, "Sort option not supported");
                break;
            case 1:
                sortGroup.check(R.id.checkBox_z_to_a);
                break;
            case 2:
            case 3:
                Log.w(TAG, "Sort type not supported");
                sortGroup.check(R.id.checkBox_z_to_a);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        final Fragment fragment = getParentFragment();

        // A null parent, meaning the fragment is not nested, also fails this check and throws.
        if (!(fragment instanceof SortListener)) {
            throw new IllegalStateException(
                    "Parent must implement " + SortListener.class.getName());
        }

        // Stored once here so that onCheckedChanged can call it without checking again.
        listener = (SortListener) fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sort_options, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Missing arguments or a missing "extra_sort_type" key both give 0, the a-to-z option.
        final int sortType = null != args
                ? args.getInt("extra_sort_type", 0)
                : 0;

        sortGroup = view.findViewById(R.id.sorting_radio_group);
        // Checked before the listener is set, so the initial option does not report a change.
        applySortOption(sortType);
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.checkBox_a_to_z) {
                    // The values reported here, 0 and 1, are the same codes applySortOption
                    // accepts, so a reported choice can be passed back in as "extra_sort_type".
                    listener.onSortChanged(0);
                } else if (checkedId == R.id.checkBox_z_to_a) {
                    listener.onSortChanged(1);
                }
            }
        });

        // super.onViewCreated runs last, after the group and its listener are fully set up.
        super.onViewCreated(view, savedInstanceState);
    }
}
