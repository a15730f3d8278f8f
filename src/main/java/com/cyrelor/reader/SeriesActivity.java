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
 * SeriesActivity renders a series grid.
 */
public class SeriesActivity extends BaseActivity {

    /**
     * Null when no series id could be resolved.
     */
    private SeriesFragment seriesFragment;

    /**
     * Create an intent to launch {@link SeriesActivity}
     *
     * @param context the context
     * @param seriesId the series id to show
     * @return the created intent
     */
    public static Intent createIntent(final Context context, final String seriesId) {
        final Intent intent = new Intent(context, SeriesActivity.class);
        intent.putExtra("id", seriesId);
        return intent;
    }

    /**
     * Back leaves when there is no fragment or the fragment reports that no content is shown.
     * Otherwise back does nothing here.
     */
    @Override
    public void onBackPressed() {
        // Leave when there is no fragment or it reports that no content is shown.
        if (seriesFragment == null || !seriesFragment.isContentShown()) {
            super.onBackPressed();
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupLayout(savedInstanceState, R.layout.activity_series);

        setLogo(R.drawable.logo);

        final androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            seriesFragment = (SeriesFragment)fragmentManager.findFragmentById(R.id.series);
        } else {
            String seriesId = null;
            final Intent intent = getIntent();
            final String action = intent.getAction();
            final Uri uri = intent.getData();
            // An explicit id extra takes precedence over any deep link data.
            if (intent.getStringExtra("id") != null) {
                seriesId = intent.getStringExtra("id");
            } else if (Intent.ACTION_VIEW.equals(action) && uri != null) {
                // Deep link: take the series id from the path segments.
                List<String> segments = uri.getPathSegments();
                // The segment count picks the id. With four or two segments the second one is
                // used, and with one or three the first. For example, segments [x, y] give y. A
                // first segment of "motion-books", or any other count, opens the drawer and leaves
                // the id null.
                switch (segments.size()) {
                    case 4:
                        seriesId = segments.get(1);
                        break;
                    case 3:
                        // fall through
                    case 1:
                        if ("motion-books".equals(segments.get(0))) {
                            startActivity(DrawerActivity.createIntent(this));
                        } else {
                            seriesId = segments.get(0);
                        }
                        break;
                    case 2:
                        seriesId = segments.get(1);
                        break;
                    default:
                        startActivity(DrawerActivity.createIntent(this));
                        break;
                }
            } else {
                startActivity(DrawerActivity.createIntent(this));
            }

            // Without an id no fragment is added, and the drawer has already been started instead.
            if (seriesId != null) {
                AnalyticsManager.getInstance().trackSeriesBrowse(seriesId, intent);

                // Create a new series fragment and add it.
                seriesFragment = SeriesFragment.newInstance(seriesId);

                final androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.series, seriesFragment);
                transaction.commit();
            }
        }
    }
}
