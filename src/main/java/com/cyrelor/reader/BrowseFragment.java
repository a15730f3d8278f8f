/*
 * Displays a list of items for one id and type, with row sets that differ between portrait and
 * landscape. onActivityCreated builds the adapter, reads the id, type, title and drawer flag from
 * saved state or arguments, then runs a subscription check on loader 1. Only a null result from
 * that check starts loader 0, whose callbacks are this fragment and whose loader is an
 * ItemListLoader for the stored id and type. onLoadFinished picks the rows for the current
 * orientation, sets the activity title and chooses the view state. While the fragment is resumed,
 * notifications for the item are suppressed, and onPause lifts that.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.billing.SubscriptionLoader;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.notifications.NotificationScheduler;

public class BrowseFragment extends ItemListFragment {
    public final static String TAG = BrowseFragment.class.getName();

    private BookListAdapter adapter;

    private String itemId;
    private String itemType;
    private String title;
    /**
     * Boxed, yet written with putBoolean and read with getBoolean, so a restored value is false
     * when the key is absent.
     */
    private Boolean fromDrawer;

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the suppression installed by onResume, so notifications for this item can appear
        // again once the fragment leaves the foreground.
        NotificationScheduler.getInstance().resetSuppressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // itemId is null when neither saved state nor arguments supplied an id, and then nothing
        // is suppressed.
        if (itemId != null) {
            NotificationScheduler.getInstance().replaceSuppressed(
                    getActivity(), itemId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final LoaderManager manager = getLoaderManager();
        // Held so that the callbacks below can pass the fragment itself, not the anonymous
        // callbacks object, to initLoader for loader 0.
        final BrowseFragment fragment = this;

        FragmentActivity activity = getActivity();
        adapter = new BookListAdapter(
                activity, false, true, new BookListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(Item item, int position, int column) {
                        // Clicks are forwarded to openItem with the item, its position and its
                        // column.
                        openItem(item, position, column);
                    }
                });
        setListAdapter(adapter);

        // The adapter also receives the list view's recycler callbacks.
        listView.setRecyclerListener(adapter);

        // retrieve Item info from saved state or arguments
        Bundle bundle = getArguments();
        // Saved state wins over the arguments. Both use the same four keys that newInstance and
        // onSaveInstanceState write.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getString("id");
            itemType = savedInstanceState.getString("type");
            title = savedInstanceState.getString("title");
            fromDrawer = savedInstanceState.getBoolean("isFromDrawer");
        } else if (bundle != null) {
            itemId = bundle.getString("id");
            itemType = bundle.getString("type");
            title = bundle.getString("title");
            fromDrawer = bundle.getBoolean("isFromDrawer");
        }

        // Loader 1 gates the list. Loader 0 is started only from this loader's onLoadFinished, so
        // list data is never requested before the subscription check returns.
        manager.initLoader(1, null, new LoaderManager.LoaderCallbacks<BillingManager.SkuResult>() {
            @Override
            public Loader<BillingManager.SkuResult> onCreateLoader(int i, Bundle bundle) {
                // Skips the state change when the loading view is already showing.
                if (loadingView.getVisibility() != View.VISIBLE) {
                    setViewState(ViewState.LOADING);
                }
                return new SubscriptionLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<BillingManager.SkuResult> loader,
                    BillingManager.SkuResult result) {
                if (result == null) {
                    // No subscription error: start the item list loader with this fragment as callbacks
                    manager.initLoader(0, null, fragment);
                } else {
                    // Any non-null result counts as a failure: its error is logged, the error
                    // state is shown and loader 0 is never started.
                    Log.w(TAG, result.error);
                    setViewState(ViewState.ERROR);
                }
            }

            @Override
            public void onLoaderReset(Loader<BillingManager.SkuResult> loader) {
                adapter.setItems(null);
            }
        });

        // An empty title gets a header without menus
        if (title.isEmpty()) {
            // Passes -1 in place of both menu resources.
            applyToolbarConfig(new BrowseHeader(-1, -1, title, fromDrawer));
        } else {
            applyToolbarConfig(new BrowseHeader(R.menu.browse, R.menu.browse_debug, title, fromDrawer));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read back in onActivityCreated(), or a restored fragment loses its item.
        outState.putString("id", itemId);
        outState.putString("type", itemType);
        outState.putString("title", title);
        outState.putBoolean("isFromDrawer", fromDrawer);
        super.onSaveInstanceState(outState);
    }

    /**
     * Use this instead of the constructor so that id, type, title and isFromDrawer reach onActivityCreated()
     * through the arguments.
     */
    public static BrowseFragment newInstance(String id, String type, String title, Boolean fromDrawer) {
        BrowseFragment fragment = new BrowseFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        args.putString("title", title);
        args.putBoolean("isFromDrawer", fromDrawer);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.inflateView(inflater, container, savedInstanceState,
                R.layout.fragment_browse);
    }

    @Override
    public Loader<BrowseResultFactory.CollectionResult> onCreateLoader(
            int id, Bundle args) {
        // Called for loader 0, which starts only after onActivityCreated has read itemId and
        // itemType, so both already hold their restored or argument values.
        return new ItemListLoader(getActivity(), itemId, itemType);
    }

    @Override
    public void onLoadFinished(Loader<BrowseResultFactory.CollectionResult> loader,
            BrowseResultFactory.CollectionResult data) {

        // The orientation picks the row set. For example, a landscape device gets
        // data.landscapeRows, and every other orientation value gets portraitRows.
        int orientation = getActivity().getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        if (data.error == null) {
            adapter.setItems(isPortrait ? data.portraitRows : data.landscapeRows);

            Activity activity = getActivity();
            // With no activity the title cannot be set, so the error state is shown even though
            // the rows were already handed to the adapter.
            if (activity == null) {
                setViewState(ViewState.ERROR);
            } else {
                Item collection = data.item;
                // A missing collection yields a null name, which is passed on to styleRegular.
                String name = collection != null ? collection.name : null;
                activity.setTitle(StylingManager.styleRegular(name));

                // The empty check counts portrait rows in either orientation. For example, 0
                // portrait rows shows EMPTY_LIST even in landscape.
                int count = data.portraitRows != null ? data.portraitRows.size() :0;
                if (count == 0) {
                    setViewState(ViewState.EMPTY_LIST);
                } else {
                    setViewState(ViewState.LIST);
                }
            }
        } else {
            setViewState(ViewState.ERROR);
        }
    }

    @Override
    public void onLoaderReset(Loader<BrowseResultFactory.CollectionResult> loader) {
        // Drops the adapter's rows when the loader's data is discarded.
        adapter.setItems(null);
    }
}
