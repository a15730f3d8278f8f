/*
 * Creates the fragment through newInstance, which stores the image list in the arguments bundle.
 * onCreateView reads the list back and hands it to the strip view from the inflated layout.
 */
package com.cyrelor.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.R;

/**
 * Shows a list of images (a cover, a work's previews) side by side in a horizontal strip.
 */
public class ImageViewerFragment extends Fragment {

    /**
     * Using arguments rather than a field keeps the list when the framework recreates the fragment
     * with its default constructor.
     */
    public static ImageViewerFragment newInstance(ImageMapList images) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("imageMapList", images);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        HorizontalImageViewer viewer = (HorizontalImageViewer) view.findViewById(R.id.image_viewer);
        viewer.setImages((ImageMapList) getArguments().getParcelable("imageMapList"), 1, null);
        return view;
    }
}
