/*
 * Gives activities one setup call that creates the activity, inflates its layout and adopts a view
 * with id toolbar as the support action bar. It also offers small helpers that act on that bar and
 * check for Play services.
 */
package com.cyrelor.base;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyrelor.reader.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Base of the app's activities: sets the content layout and, when it holds a toolbar, makes it the
 * action bar (the theme has none).
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Calls super.onCreate itself, so subclasses call this from onCreate in place of
     * super.onCreate, not in addition to it.
     */
    protected void setupLayout(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    protected void setLogo(int logoResId) {
        ActionBar actionBar = getSupportActionBar();
        // The bar is null when the layout had no toolbar, and the logo is then dropped.
        if (actionBar != null) {
            actionBar.setLogo(logoResId);
        }
    }

    /**
     * True when Google Play services can be used on this device (push registration needs them).
     */
    protected boolean checkPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }
}
