/*
 * Shows one work by id: on first creation it takes the id from the id extra or, for a view link,
 * from the URI path, tracks the browse and adds a work fragment to the work container, while on
 * recreation it only looks the fragment up. When no id can be found the drawer screen is started
 * instead and no fragment is added, though this activity itself is not finished.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyrelor.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.AnalyticsManager;

import java.util.List;

/**
 * WorkActivity displays a work.
 */
public class WorkActivity extends BaseActivity {

    private WorkFragment workFragment;

    /**
     * Create an intent to launch {@link WorkActivity}
     *
     * @param context the context
     * @param workId the work id to show
     * @return the created intent
     */
    public static Intent createIntent(final Context context, final String workId) {
        final Intent intent = new Intent(context, WorkActivity.class);
        intent.putExtra("id", workId);
        return intent;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupLayout(savedInstanceState, R.layout.activity_work);

        setLogo(R.drawable.logo);

        final androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            workFragment = (WorkFragment)fragmentManager.findFragmentById(R.id.work);
        } else {
            String workId = null;
            final Intent intent = getIntent();
            final String action = intent.getAction();
            final Uri uri = intent.getData();
            // The extra, filled by createIntent, takes priority over any link data on the same
            // intent.
            if (intent.getStringExtra("id") != null) {
                workId = intent.getStringExtra("id");
            } else if (Intent.ACTION_VIEW.equals(action) && uri != null) {
                // Deep link: take the work id from the path segments.
                List<String> segments = uri.getPathSegments();
                // The id depends on the segment count: /x/ID/y/z (4) and /x/ID (2) give the second
                // segment; /ID (1) or /ID/y/z (3) give the first, unless it is motion-books, which
                // opens the drawer; 0 or 5 and more segments also open the drawer.
                switch (segments.size()) {
                    case 4:
                        workId = segments.get(1);
                        break;
                    case 3:
                        // fall through
                    case 1:
                        if ("motion-books".equals(segments.get(0))) {
                            startActivity(DrawerActivity.createIntent(this));
                        } else {
                            workId = segments.get(0);
                        }
                        break;
                    case 2:
                        workId = segments.get(1);
                        break;
                    default:
                        startActivity(DrawerActivity.createIntent(this));
                        break;
                }
            } else {
                startActivity(DrawerActivity.createIntent(this));
            }

            // Every branch that opens the drawer leaves workId null, so nothing is tracked or
            // added and the container stays empty.
            if (workId != null) {
                AnalyticsManager.getInstance().trackWorkBrowse(workId, intent);
                // Create a new work fragment and add it.
                workFragment = WorkFragment.newInstance(workId);
                final androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.work, workFragment);
                transaction.commit();
            }
        }
    }
}
