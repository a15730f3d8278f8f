/*
 * Shows either a configured browse list or search results, both loaded through loader id 0.
 * onCreateLoader picks between them with the host's isShowingDefaultList flag. The query lives in
 * searchQuery, which is saved across recreation and is submitted from the SearchView attached
 * through setSearchView. A submit turns the default list off, then either restarts loader 0 or
 * reuses the existing SearchLoader by setting its query and forcing a load. onLoadFinished fills
 * the adapter with the rows for the current orientation and sets the empty, list or error state.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.net.models.Item;

public class SearchFragment extends ItemListFragment {
    /**
     * Set only through setSearchView while the fragment is added, and null before that.
     */
    private SearchView searchView;

    private BookListAdapter resultsAdapter;

    /**
     * Restored from saved state in preference to the arguments. For example, a query of "a" in the
     * arguments and "b" in saved state gives "b".
     */
    private String searchQuery;
    /**
     * Set only when onCreateLoader builds a SearchLoader. From then on each submit reuses it
     * instead of restarting loader 0.
     */
    private SearchLoader searchLoader;

    private SearchCallbacks callbacks;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (savedInstanceState != null){
            searchQuery = savedInstanceState.getString("query");
        } else if (bundle != null) {
            searchQuery = bundle.getString("query");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString("query", searchQuery);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list shows the empty state until the first load result arrives.
        setViewState(ViewState.EMPTY_LIST);

        final FragmentActivity activity = getActivity();

        resultsAdapter = new BookListAdapter(activity, false, false, new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Item item, int position, int originPosition) {
                openItem(item, position, originPosition);
            }
        });

        setListAdapter(resultsAdapter);
        // The adapter is also the recycler listener, so rows leaving the screen are reported to
        // it.
        listView.setRecyclerListener(resultsAdapter);

        // initLoader reuses a loader that already has id 0, for example after recreation, and
        // calls onCreateLoader only when none exists.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container, savedInstanceState, R.layout.fragment_browse);
    }

    @Override
    public Loader<BrowseResultFactory.CollectionResult> onCreateLoader(int id, Bundle args) {
        // The loading state is set only if the loading view is not already visible.
        if(loadingView.getVisibility() != View.VISIBLE){
            setViewState(ViewState.LOADING);
        }
        // While callbacks report the default list showing, the browse list loader is returned and
        // searchLoader is left as it was. Otherwise a SearchLoader is built with the current
        // query, which may be null.
        if (callbacks != null && callbacks.isShowingDefaultList()) {
            return new ItemListLoader(getActivity(), Application.properties.getBrowseListId(), Application.properties.getBrowseListType());
        }
        searchLoader = new SearchLoader(getActivity(), searchQuery);
        return searchLoader;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onLoadFinished(Loader<BrowseResultFactory.CollectionResult> loader, BrowseResultFactory.CollectionResult result) {
        final Configuration config = getActivity().getResources().getConfiguration();
        boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        // A null error means success, and the rows match the orientation. The empty-or-list choice
        // uses the portrait row count even in landscape, so zero portrait rows gives EMPTY_LIST.
        if (result.error == null) {
            resultsAdapter.setItems(isPortrait ? result.portraitRows : result.landscapeRows);
            if (result.portraitRows.size() == 0){
                setViewState(ViewState.EMPTY_LIST);
            } else {
                setViewState(ViewState.LIST);
            }
        } else {
            setViewState(ViewState.ERROR);
        }
        // Focus is cleared only after search results arrive, not after the default list loads.
        if (searchView != null) {
            if (callbacks != null && !callbacks.isShowingDefaultList()){
                searchView.clearFocus();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<BrowseResultFactory.CollectionResult> loader) {
        // Clearing the adapter drops every reference to the old rows once the loader is reset.
        resultsAdapter.setItems(null);
    }

    public void setSearchView(SearchView searchView){
        // A null view, or a call while the fragment is not added, is ignored, and the earlier
        // searchView is kept.
        if(searchView != null && isAdded()){
            this.searchView = searchView;
            searchView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_text_search_bar_color));
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.v("SearchFragment", "onQueryTextChange = " + newText);
                    // Returning false leaves typing to the SearchView. Nothing loads per
                    // keystroke, only on submit.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("SearchFragment", "onQueryTextSubmit = " + query);
                    searchQuery = query;
                    if(callbacks != null) {
                        callbacks.setShowingDefaultList(false);
                    }

                    // With no SearchLoader, loader 0 is either absent or the browse list loader.
                    // Because the flag was just set to false, initLoader or restartLoader makes
                    // onCreateLoader build a SearchLoader with the new query.
                    if (searchLoader == null) {
                        LoaderManager lm = getLoaderManager();
                        Loader<BrowseResultFactory.CollectionResult> loader = lm.getLoader(0);
                        if (loader == null) {
                            lm.initLoader(0, null, SearchFragment.this);
                        } else {
                            lm.restartLoader(0, null, SearchFragment.this);
                        }
                    } else {
                        // The reused loader is given the query first and then forced, so the
                        // request uses the new text.
                        searchLoader.setQuery(query);
                        searchLoader.forceLoad();
                    }

                    setViewState(ViewState.LOADING);
                    return true;
                }
            };
            this.searchView.setOnQueryTextListener(queryTextListener);

            if (searchQuery != null){
                // Passing true submits the restored query, which runs the search again through
                // onQueryTextSubmit.
                searchView.setQuery(searchQuery, true);
            }
        }
    }

    @Override
    protected void openItem(Item item, int position, int originPosition) {
        super.openItem(item, position, originPosition);
        // The item is opened by the base class first, and its id and type are then reported.
        AnalyticsManager.getInstance().trackItemSelectedWithId(item.id, item.type);
    }

    public void setCallbacks(SearchCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * The host keeps the default-list flag. onCreateLoader and onLoadFinished read it, and a
     * submit clears it.
     */
    public interface SearchCallbacks {
        void setShowingDefaultList(boolean showing);
        boolean isShowingDefaultList();
    }
}
