/*
 * Base list screen: subclasses override onCreateView and call inflateView with their own layout,
 * which collects the loading, error, empty and list views and measures the display once for the
 * shared ImageLayoutManager. setViewState shows exactly one of those four views with a fade, and
 * the loader callbacks choose the state from each result. openItem turns a clicked item into an
 * intent chosen by its type, starts it when something can handle it, and records analytics for
 * collection and category clicks.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.UrlUtils;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Link;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.reader.layout.ImageLayoutManager;

public class ItemListFragment extends DrawerFragment implements LoaderManager.LoaderCallbacks<BrowseResultFactory.CollectionResult> {

    /**
     * Each value matches exactly one of the four views in setViewState.
     */
    protected enum ViewState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR
    }

    protected View loadingView;
    protected View emptyView;
    protected View errorView;
    protected ListView listView;
    protected Button retryButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // This always throws, so every subclass must override it and build its view through
        // inflateView.
        throw new RuntimeException(
                "Assert: must override onCreateView(inflater, container, savedInstanceState, layoutRes");
    }

    public View inflateView(final LayoutInflater inflater, final ViewGroup container,
                            final Bundle savedInstanceState, final int layoutResource) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(layoutResource, container, false);
        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.error);
        retryButton = (Button) view.findViewById(R.id.error_network_button);
        // The error button does not restart the loader; it opens the drawer activity labelled with
        // the My Books string.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(DrawerActivity.createIntentWithExtras(getActivity(), null, null,
                        getString(R.string.drawer_my_books), 12, true));
            }
        });
        emptyView = view.findViewById(R.id.empty);
        listView = (ListView) view.findViewById(android.R.id.list);
        initDisplaySize();
        return view;
    }

    /**
     * Only a call that finds the manager uninitialized and getActivity() non-null measures the display.
     * Later calls do nothing.
     */
    private void initDisplaySize() {
        ImageLayoutManager manager = ImageLayoutManager.getInstance();
        if (!manager.isLaidOut() && getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The sizes come from Display.getSize and are in pixels.
            manager.computeLayout(getResources(), size.x, size.y);
        }
    }

    protected void openItem(Item item, int positionInGroup, int groupIndex) {
        Intent intent = null;
        PackageManager packageManager = null;
        // The "bio" type leaves intent null, so nothing opens. Unknown types are tracked and shown
        // as a toast, also with no intent.
        switch (item.type) {
            case "work":
                intent = WorkActivity.createIntent(getActivity(), item.id);
                break;
            case "series":
                intent = SeriesActivity.createIntent(getActivity(), item.id);
                break;
            case "bio":
                break;
            case "link":
                Link link = (Link) item;
                // URLs are tried in order and the first one UrlUtils.canOpen accepts wins. A
                // protocol-relative "//host/path" first becomes "<url_scheme>://host/path" through
                // the "%s:%s" format.
                for (String url : CollectionUtils.emptyIfNull(link.urls)) {
                    if (url.startsWith("//")) {
                        url = String.format("%s:%s", getString(R.string.url_scheme), url);
                    }
                    if (UrlUtils.canOpen(getActivity(), url)) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The page opens in a new task that is cleared first and is not kept in
                        // the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // This break leaves only the for loop; the break after it leaves the
                        // switch. If no URL can be opened, the intent stays null.
                        break;
                    }
                }
                break;
            case "video":
                Video video = (Video) item;
                intent = VideoActivity.createIntent(getActivity(), video);
                break;
            case "bundle":
                intent = BundleActivity.createIntent(getActivity(), item.id);
                break;
            case "category":
            case "collection":
                intent = DrawerActivity.createIntentWithExtras(getActivity(), item.id, item.type, "", 0, false);
                break;
            default:
                AnalyticsManager.getInstance().trackEventWithDescription(ItemListFragment.class.getCanonicalName(), "Item type not recognized");
                Toast.makeText(getActivity(), R.string.invalid_item_type_clicked, Toast.LENGTH_SHORT).show();
                break;
        }
        // When the fragment is detached, packageManager stays null, so nothing starts and no
        // analytics are sent.
        if (isAdded()) {
            packageManager = getActivity().getPackageManager();
        }
        if (intent != null && packageManager != null) {
            // Checking resolveActivity avoids ActivityNotFoundException; the analytics below are
            // still sent even if no activity resolved.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);
            }
            // Only collection and category clicks are tracked, and the item id is passed in both
            // id arguments.
            switch (item.type) {
                case "collection":
                    AnalyticsManager.getInstance()
                            .trackCollectionClick(item.id, item.id, positionInGroup, groupIndex);
                    break;
                case "category":
                    AnalyticsManager.getInstance()
                            .trackCategoryClick(item.id, item.id, positionInGroup, groupIndex);
                    break;
            }

        }
    }

    @Override
    public Loader<BrowseResultFactory.CollectionResult> onCreateLoader(final int id, final Bundle args) {
        if (loadingView.getVisibility() != View.VISIBLE) {
            setViewState(ViewState.LOADING);
        }
        return new ItemsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(final Loader<BrowseResultFactory.CollectionResult> loader,
                               final BrowseResultFactory.CollectionResult data) {
        if (data.error == null) {
            // On success this base version requires portraitRows to be non-null.
            if (data.portraitRows.size() == 0) {
                setViewState(ViewState.EMPTY_LIST);
            } else {
                setViewState(ViewState.LIST);
            }
        } else {
            setViewState(ViewState.ERROR);
        }
    }

    @Override
    public void onLoaderReset(final Loader<BrowseResultFactory.CollectionResult> collectionResultLoader) {

    }

    /**
     * All four views are hidden first and then at most one is shown. Each call animates every
     * view, including views that are already hidden.
     */
    protected void setViewState(ViewState state) {
        setViewVisible(loadingView, false);
        setViewVisible(errorView, false);
        setViewVisible(emptyView, false);
        setViewVisible(listView, false);
        switch (state) {
            case LOADING:
                setViewVisible(loadingView, true);
                break;
            case ERROR:
                setViewVisible(errorView, true);
                break;
            case EMPTY_LIST:
                setViewVisible(emptyView, true);
                break;
            case LIST:
                setViewVisible(listView, true);
                break;
        }
    }

    private void setViewVisible(View view, boolean visible) {
        // A fresh fade animation is loaded on each call, while visibility changes at once. GONE
        // rather than INVISIBLE means hidden views take up no layout space.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), visible ? android.R.anim.fade_in : android.R.anim.fade_out);
        view.startAnimation(anim);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
