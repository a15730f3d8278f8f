/*
 * Lists the works loaded by SubscribedWorksLoader, reloading whenever the screen resumes or the
 * UserSession notifies a change while it is resumed. A reload shows EMPTY_LIST for a logged-out
 * session; otherwise it sets LOADING and restarts loader 0 with the current sort type in a Bundle,
 * which onCreateLoader reads back. sortType survives instance-state saves, and onSortChanged
 * updates it and restarts the loader. The edit action flips menuHolder's editing flag and pushes
 * it to every GroupingItemView on screen.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.reader.interfaces.SortListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.Observable;
import java.util.Observer;

/**
 * Displays the subscribed works from My Books
 *
 *
 */
public class MyBooksFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<BrowseResultFactory.CollectionResult>, Observer, SortListener {

    private static final String TAG = MyBooksFragment.class.getSimpleName();

    /**
     * Sort type 0 or 1 handed to SubscribedWorksLoader; onCreateView restores it from
     * "extra_sort_type".
     */
    private int sortType;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, so a view created without saved state starts at 0 even if
        // this instance had another sort before.
        sortType = 0;
        if(null != savedInstanceState) {
            // A missing key also yields 0, the same as having no saved state.
            sortType = savedInstanceState.getInt("extra_sort_type", 0);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even if no sort was ever picked, in which case 0 is saved.
        outState.putInt("extra_sort_type", sortType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created on the thread running onActivityCreated, so update() can post reloads back to it. update()
        // assumes this field is already set.
        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause(), so change notifications are handled only between
        // those two calls on this fragment.
        UserSession.getInstance(getActivity()).addObserver(this);
        // Runs after registering, so a session change that arrives after this reload triggers
        // another one.
        reloadContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        UserSession.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                // toggleEditState runs first so that updateEditingState reads the new editing
                // flag.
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
     * The title is chosen after toggling, so while editing it reads "done".
     */
    private void toggleEditState(MenuItem edit) {
        //toggle edit mode
        menuHolder.toggleEditing();
        //alter menu title
        MenuHelper.setMenuTitle(edit, getActivity().getText(menuHolder.isEditing()
                ? R.string.action_done
                : R.string.action_edit));

        // setEditMode gets the same flag that chose the menu title.
        setEditMode(menuHolder.isEditing());
    }

    /**
     * Every child of a GroupingView is cast to GroupingItemView, so any other child type throws
     * ClassCastException. The null check only covers null children.
     */
    private void updateEditingState() {
        //alert group views to change state
        for(int i = 0; i < groupsLayout.getChildCount(); ++i) {
            // Only direct GroupingView children of groupsLayout are visited; any other child is
            // skipped.
            View childAtIdx = groupsLayout.getChildAt(i);
            if (childAtIdx instanceof GroupingView) {
                GroupingView group = (GroupingView) childAtIdx;
                for(int k = 0; k < group.getChildCount(); ++k) {
                    GroupingItemView groupingItem = (GroupingItemView) group.getChildAt(k);
                    if(null != groupingItem) {
                        groupingItem.setEditing(menuHolder.isEditing());
                    }
                }
            }
        }
    }

   /**
    * Returns early when getActivity() is null. Without a logged-in session the screen shows EMPTY_LIST, not
    * the login state CloudBooksFragment uses.
    */
   public void reloadContent() {
       FragmentActivity activity = getActivity();
       if(null == activity) {
           return;
       }
       // UserSession is looked up with the activity just checked, which is why the null check
       // comes first.
       if (UserSession.getInstance(activity).isLoggedIn()) {
           showLoading();
       } else {
           // If there is no user, we'll show empty screen
           setState(State.EMPTY_LIST);
       }
    }

    /**
     * Shows the loading state and loads the works with the current sort type.
     */
    private void showLoading() {
        // Set progress state
        setState(State.LOADING);

        // Same "extra_sort_type" key that onCreateLoader reads; it defaults to 0 there.
        Bundle b = new Bundle();
        b.putInt("extra_sort_type", sortType);
        // restartLoader with id 0 replaces any existing loader of that id and calls onCreateLoader
        // again with this Bundle, so the new sort takes effect even when a loader already exists.
        getLoaderManager().restartLoader(0, b, this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observer callbacks can arrive on any thread; posting runs reloadContent on the handler's
        // thread instead.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // reloadContent checks getActivity() again, since the fragment may have been
                // detached by the time the posted Runnable runs.
                reloadContent();
        	}
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView subscriptionText = ((TextView) view.findViewById(R.id.subscription_message_view));
       
        final AppProperties app = Application.properties;
        // The format string receives the subscription name, price and period, in that order.
        subscriptionText.setText(getResources().getString(R.string.subscription_message_text, app.getSubscriptionName(), app.getSubscriptionPrice(), app.getSubscriptionPeriod()));
        // The subscription message is always made visible here, whatever its layout sets.
        subscriptionText.setVisibility(View.VISIBLE);

       
        clickMask = view.findViewById(R.id.click_mask);         
        // Consumes every touch on the mask and closes the sort options.
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {   
                // Called for every touch event, down, move and up alike, since the listener does
                // not look at the action.
                showSortOptions(false);
                return true;
            }
        });          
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
            // When the list is already visible, the old rows stay on screen during the reload
            // instead of an indicator.
            showLoadingIndicator();
        }
        // Shadows the field; the sort type comes only from the bundle.
        int sortType = 0;
        if(null != bundle) {
            // Only the bundle's key is read; it matches the field because showLoading and
            // onSortChanged both put the chosen value in the bundle.
            sortType = bundle.getInt("extra_sort_type", 0);
        }
        // The loader id i is not read; every reload here uses id 0.
        return new SubscribedWorksLoader(getActivity(), sortType);
    }

    @Override
    public void onLoaderReset(Loader<BrowseResultFactory.CollectionResult> arg) {
        // Hands null to menuHolder.setItems when the loader's data becomes unavailable.
        menuHolder.setItems(null);
    }

    @Override
    public void onSortChanged(int sortType) {
        LoaderManager lm = getLoaderManager();
        Bundle params = new Bundle();

        // Types 2 to 4 are logged and fall back to 0. Values outside 0 to 4 match no case: nothing
        // reloads and sortType stays, but the options still close.
        switch(sortType) {
            // Unlike showLoading, this path restarts the loader without calling setState or
            // checking the login.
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

        showSortOptions(false);
    }
}
