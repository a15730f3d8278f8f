/*
 * Lists the user's books through a loader with id 0, whose arguments carry the current sort type
 * under "extra_sort_type". onResume, reloadContent and onSortChanged each restart that loader, and
 * onCreateLoader reads the bundle back to build a LocalBooksLoader. The options menu toggles an
 * edit mode, which is pushed into each GroupingItemView, and opens the sort options. A touch on
 * the click mask or a chosen sort closes those options again.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.reader.interfaces.SortListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

public class CloudBooksFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<BrowseResultFactory.CollectionResult>, SortListener {

    private static final String TAG = CloudBooksFragment.class.getSimpleName();

    /**
     * Sort type sent with every loader restart; onSortChanged only ever stores 0 or 1, while
     * onCreateView may restore any int found in saved state.
     */
    private int sortType;

    @Override
    public void onResume() {
        super.onResume();

        // Reload the works with the current sort type
        Bundle params = new Bundle();
        params.putInt("extra_sort_type", sortType);
        LoaderManager lm = LoaderManager.getInstance(this);
        // Restarting replaces any running load for id 0, so each resume reloads with the current
        // sort; unlike reloadContent, it does not check the login state first.
        lm.restartLoader(0, params, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset first so a recreated view without saved state starts at sort 0 instead of keeping
        // an earlier value.
        sortType = 0;
        if(null != savedInstanceState) {
            sortType = savedInstanceState.getInt("extra_sort_type", 0);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                // The toggle must run first, because updateEditingState reads the new editing flag
                // from menuHolder.
                toggleEditState(item);
                updateEditingState();
                return true;
            case R.id.action_sort:
                showSortOptions(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Flips the inherited editing flag, retitles the menu item to Done while editing and Edit
     * otherwise, and hands the new flag to setEditMode.
     */
    private void toggleEditState(MenuItem edit) {
        //toggle edit mode
        menuHolder.toggleEditing();
        //alter menu title
        MenuHelper.setMenuTitle(edit, getActivity().getText(menuHolder.isEditing()
                ? R.string.action_done
                : R.string.action_edit));

        setEditMode(menuHolder.isEditing());
    }

    private void updateEditingState() {
        //alert group views to change state
        for(int i = 0; i < groupsLayout.getChildCount(); ++i) {
            View childAtIdx = groupsLayout.getChildAt(i);
            if (childAtIdx instanceof GroupingView) {
                GroupingView group = (GroupingView) childAtIdx;
                for(int k = 0; k < group.getChildCount(); ++k) {
                    // Assumes every child of a GroupingView is a GroupingItemView; a child of any
                    // other type makes this cast throw.
                    GroupingItemView groupingItem = (GroupingItemView) group.getChildAt(k);
                    if(null != groupingItem) {
                        groupingItem.setEditing(menuHolder.isEditing());
                    }
                }
            }
        }
    }

   /**
    * Returns early when getActivity() is null. Logged-out users get USER_NOT_LOGGED_IN instead of a load.
    */
   public void reloadContent() {
       FragmentActivity activity = getActivity();
       if(null == activity) {
           return;
       }
       if (UserSession.getInstance(activity).isLoggedIn()) {
           setState(State.LOADING);

           Bundle params = new Bundle();
           params.putInt("extra_sort_type", sortType);
           LoaderManager lm = LoaderManager.getInstance(this);
           lm.restartLoader(0, params, this);
       } else {
           setState(State.USER_NOT_LOGGED_IN);
       }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.subscription_message_view).setVisibility(View.GONE);
       
        clickMask = view.findViewById(R.id.click_mask);
        // Returns true so the mask consumes every touch it receives; each event, whether down,
        // move or up, asks to hide the sort options again.
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                showSortOptions(false);
                return true;
            }
        });
        sortOptionsView = view.findViewById(R.id.sort_options_fragment);
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param i      The ID whose loader is to be created.
     * @param bundle Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<BrowseResultFactory.CollectionResult> onCreateLoader(int i, Bundle bundle) {
        //only show loading indicator if list view is not currently visible
        if(listView.getVisibility() != View.VISIBLE) {
            showLoadingIndicator();
        }
        // This local value shadows the field; a null bundle or a missing key both give sort 0.
        int sortType = 0;
        if(null != bundle) {
            sortType = bundle.getInt("extra_sort_type", 0);
        }
        return new LocalBooksLoader(getActivity(), sortType);
    }

    @Override
    public void onLoaderReset(Loader<BrowseResultFactory.CollectionResult> arg) {
        // Clears the held items so nothing keeps showing the reset loader's data.
        menuHolder.setItems(null);
    }

    @Override
    public void onSortChanged(int sortType) {
        LoaderManager lm = getLoaderManager();
        Bundle params = new Bundle();

        // Types 0 and 1 are stored and reloaded as given; 2, 3 and 4 are logged and fall back to
        // 0, so choosing 3 reloads with sort 0. Any other value matches no case and leaves both
        // the sort and the loader unchanged.
        switch(sortType) {
            case 0:
                params.putInt("extra_sort_type", 0);
                this.sortType = 0;
                lm.restartLoader(0, params, this);
                break;
            case 1:
                params.putInt("extra_sort_type", 1);
                this.sortType = 1;
                lm.restartLoader(0, params, this);
                break;
            case 2:
            case 3:
            case 4:
                Log.w(TAG, "Sort type not supported");
                params.putInt("extra_sort_type", 0);
                this.sortType = 0;
                lm.restartLoader(0, params, this);
                break;
        }

        // Runs for every value, including unmatched ones, so the sort options always close.
        showSortOptions(false);
    }
}
