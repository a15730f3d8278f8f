/*
 * Hosts the search screen: on first creation it builds a search fragment, gives it callbacks that
 * read and write a flag held by the activity, and adds it to the search container, while on
 * recreation it only looks the fragment up. The options menu inflates the search bar, opens and
 * focuses it, binds it to this activity's searchable configuration and hands it to the fragment.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.cyrelor.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.AnalyticsManager;

/**
 * SearchActivity displays search results.
 */
public class SearchActivity extends BaseActivity {
    /**
     * Starts true and is changed only through setShowingDefaultList in the callbacks below.
     */
    private boolean showingDefaultList = true;
    private SearchFragment searchFragment;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupLayout(savedInstanceState, R.layout.activity_search);

        AnalyticsManager.getInstance().trackSearchBrowse();
        setLogo(R.drawable.logo);

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager brings the fragment back, so it is found by container
        // id rather than created again; the callbacks are set only on the first-creation path.
        if (savedInstanceState != null) {
            searchFragment = (SearchFragment)fragmentManager.findFragmentById(R.id.search);
        } else {
            // Otherwise, we're starting the activity for the first time so create a new
            // search fragment and add it.
            searchFragment = SearchFragment.newInstance();
            // The callbacks close over this activity, so the flag lives here and the fragment
            // reads and writes it through them.
            searchFragment.setCallbacks(new SearchFragment.SearchCallbacks() {
                @Override
                public boolean isShowingDefaultList() {
                    return showingDefaultList;
                }

                @Override
                public void setShowingDefaultList(boolean showing) {
                    showingDefaultList = showing;
                }
            });
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.search, searchFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        // If the item or its action view is missing, the menu is still shown with no search view
        // bound.
        MenuItem searchItem = menu.findItem(R.id.action_search_bar);
        if (searchItem != null) {
            SearchView searchView = (SearchView)searchItem.getActionView();
            if (searchView != null) {
                // Turning off the iconified default and requesting focus opens the search field at
                // once instead of showing only an icon.
                searchView.setIconifiedByDefault(false);
                searchView.setIconified(false);
                searchView.requestFocus();

                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

                // searchFragment is null when recreation finds nothing in the container, so the
                // view is handed over only when a fragment exists.
                if (searchFragment != null) {
                    searchFragment.setSearchView(searchView);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Create an intent to launch the {@link SearchActivity}
     *
     * @param context the context
     * @return the created intent
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, SearchActivity.class);
    }
}
