/*
 * Shows an ImageMapList, passed as a parcelable intent extra, in an ImageViewerFragment. It uses
 * the platform FragmentManager from getFragmentManager(), not the support one.
 */
package com.cyrelor.reader;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyrelor.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.ImageViewerFragment;
import com.cyrelor.base.net.models.ImageMapList;

public class ImageViewerActivity extends BaseActivity {

    public static Intent createIntent(Context context, ImageMapList data) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("imageMapList", data );
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        FragmentManager fragmentManager = getFragmentManager();

        // The fragment is added only on a fresh start, because after recreation the restored
        // fragment is kept. Without the extra, the screen stays empty.
        if ( savedInstanceState == null ) {
            ImageMapList data = this.getIntent().getParcelableExtra("imageMapList");
            if ( data != null ) {
                ImageViewerFragment fragment = ImageViewerFragment.newInstance(data);
                fragmentManager.beginTransaction()
                        .add(R.id.image_viewer_fragment, fragment, "image viewer").commit();
            }
        }
    }
}
