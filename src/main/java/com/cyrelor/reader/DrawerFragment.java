/*
 * A base list fragment for screens hosted in a DrawerActivity. Subclasses pass a BrowseHeader to
 * applyToolbarConfig, which sets up the toolbar in the layout, stores menu resource ids and
 * configures the activity's drawer and action bar. onCreateOptionsMenu later uses those stored ids
 * through the shared MenuHelper, which also prepares the menu and handles item clicks. All drawer
 * work is skipped when the host activity is not a DrawerActivity, as decided in onCreate.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cyrelor.reader.R;
import com.cyrelor.base.user.DrawerHost;

public abstract class DrawerFragment extends androidx.fragment.app.ListFragment {
    protected final MenuHelper menuHelper = new MenuHelper();
    public DrawerHost drawer;
    /**
     * Set in onCreate, which runs before onActivityCreated, so the cast there only happens for a
     * DrawerActivity host.
     */
    private boolean hasDrawer;
    private int menuResId;
    private int debugMenuResId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (hasDrawer) drawer = (DrawerActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasDrawer = getActivity() instanceof DrawerActivity;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (hasDrawer) {
            // A value of -1 means no menu is inflated; the ids come from the last
            // applyToolbarConfig call.
            if (menuResId != -1 && isAdded()) {
                menuHelper.inflateMenu(getActivity(), menu, menuResId, debugMenuResId);
                super.onCreateOptionsMenu(menu, inflater);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (hasDrawer) {
            menuHelper.prepareMenu(getActivity(), menu);
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuHelper sees the item first; the superclass gets it only when MenuHelper returns
        // false.
        return menuHelper.onMenuItemSelected(getActivity(), item) || super.onOptionsItemSelected(item);
    }

    protected void applyToolbarConfig(BrowseHeader config) {
        if (hasDrawer) {
            final DrawerActivity drawerActivity = (DrawerActivity) getActivity();
            // Without a view there is no toolbar to find, so nothing is configured, not even the
            // menu ids.
            if (getView() == null) return;

            Toolbar toolbar = getView().findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);

            // Apply the title
            TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
            title.setText(config.getTitle());

            // Apply the menu
            menuResId = config.getMenuResId();
            // The stored ids only take effect the next time the options menu is created.
            debugMenuResId = config.getDebugMenuResId();

            // Hand the toolbar to the activity
            drawerActivity.setupDrawer(toolbar);

            // Apply the drawer lock
            drawerActivity.setDrawerLocked(!config.isDrawerEnabled());

            // Apply the logo
            ActionBar actionBar = drawerActivity.getSupportActionBar();
            // Both action bar calls are skipped when the activity has no support action bar; the
            // drawer above is locked exactly when the header disables it.
            if (actionBar != null) actionBar.setLogo(R.drawable.logo);
            // The title is the toolbar_title view's, not the action bar's own
            if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
        }
    }
}
