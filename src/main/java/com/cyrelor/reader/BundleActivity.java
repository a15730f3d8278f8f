/*
 * Shows one bundle in a BundleFragment. The bundle id comes from the first path segment of a VIEW
 * link, or else from saved state or intent extras. When the fragment reports its cover, a blurred
 * copy is drawn into the background after a 500 ms Timer delay. The pending timer and blur task
 * are cancelled whenever a new blur starts and when the activity is destroyed.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrelor.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.reader.image.BlurBackgroundTask;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BundleActivity extends BaseActivity implements BundleFragment.BundleCallbacks {

    private String bundleId;

    private ImageView blurredBackground;
    private Timer timer;
    private BlurBackgroundTask blurTask;
    private BundleFragment bundleFragment;

    /**
     * Returns null for a null id, so callers must check the result before starting it.
     */
    public static Intent createIntent(Context context, String bundleId) {
        if (bundleId == null) {
            return null;
        }
        Intent intent = new Intent(context, BundleActivity.class);
        intent.putExtra("extra_bundle_id", bundleId);

        return intent;
    }

    private void showBundleFragment(String bundleId) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // The fragment is looked up by tag first. After recreation, the restored fragment is kept
        // and the passed id is not used; only when no fragment exists is a new one created with
        // the id.
        bundleFragment = (BundleFragment) fragmentManager.findFragmentByTag("bundle_fragment_tag");
        if (bundleFragment == null) {
            bundleFragment = BundleFragment.newInstance(bundleId, "bundle");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.bundle_fragment_container, bundleFragment, "bundle_fragment_tag");
            transaction.commit();
        }
    }

    /**
     * setupLayout() is called with the saved state and layout in place of super.onCreate().
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupLayout(savedInstanceState, R.layout.activity_bundle);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // opened from a link: the first path segment is the bundle id
            List<String> params = data.getPathSegments();
            // A link without a path segment names no bundle, and the activity closes.
            if (params.isEmpty()) {
                finish();
                return;
            }
            bundleId = params.get(0);
            showBundleFragment(bundleId);
        } else {
            // Saved state is read before the extras, under the same extra_bundle_id key. If there
            // is neither, no fragment is added.
            Bundle args = savedInstanceState;
            if (args == null) {
                args = getIntent().getExtras();
            }
            if (args != null) {
                showBundleFragment(args.getString("extra_bundle_id"));
            }
        }

        blurredBackground = (ImageView) this.findViewById(R.id.blurred_background);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blurTask != null) {
            blurTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id under the key that onCreate() reads back from saved state.
        outState.putString("extra_bundle_id", bundleId);
    }

    private void startBlur(String url) {
        // start a background task to blur the cover image
        if (timer != null) {
            timer.cancel();
        }

        if (blurTask != null) {
            blurTask.cancel();
        }

        this.blurTask = new BlurBackgroundTask(this, this.blurredBackground, url);
        this.timer = new Timer();
        // delay by 500 ms
        this.timer.schedule(blurTask, 500);
    }

    @Override
    public void onCoverLoaded(Map<String, String> cover) {
        // A null cover starts no blur, and any earlier blur keeps running.
        if (cover != null) {
            String url = CoverUrlBuilder.buildUrl(cover, 1.77777777777778f, 640);
            startBlur(url);
        }
    }

}
