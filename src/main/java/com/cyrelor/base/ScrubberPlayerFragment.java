/*
 * Runs a fullscreen reader page player that adds a page scrubber to the player it inherits from.
 * When the options menu is created, a background loader fetches the work's metadata, which decides
 * whether the book counts as a motion book. Once the page script loads, its trackers are marked
 * ready or handed to the work's download status, and then they are given to the scrubber. After
 * each successful page load the scrubber is told the current neighbours, and tapping a scrubber
 * item jumps to that page. The scrubber field is set in onCreateView, so the menu, script and page
 * callbacks need the view to exist first.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.ContentState;
import com.cyrelor.base.content.ViewState;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.loader.ResultLoader;
import com.cyrelor.base.net.models.Features;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.ScrubberView;

import java.io.IOException;
import java.util.HashMap;
import com.cyrelor.reader.R;

/**
 * A fullscreen player fragment
 */
public class ScrubberPlayerFragment extends PlayerFragment {

    /**
     * Assigned only in onCreateView and then dereferenced without a null check by showMenu,
     * onScriptLoaded and onPageLoaded.
     */
    private ScrubberView scrubber;
    /**
     * Holds the last non-null result from the work loader; it stays null until that load succeeds.
     */
    public Work work;

    /**
     * A null work, which is what the loader returns when loading fails, is ignored, so the
     * previous work and motionBook stay as they were. motionBook becomes true only when the work
     * has features and the motion flag in them is set.
     */
    protected void setWork(Work work) {
        if (work != null) {
            this.work = work;
            Features features = work.features;
            motionBook = features != null && features.motion;
        }
    }

    @Override
    protected boolean hideMenu() {
        // The event is tracked only when the superclass reports that the menu was actually
        // lowered, so repeated calls do not log twice.
        if (super.hideMenu()) {
            AnalyticsManager.getInstance().trackReadingMenusLower();
            return true;
        }
        return false;
    }

    @Override
    protected boolean showMenu() {
        // The scrubber is refreshed from the shared store before the raise event is tracked, so it
        // shows current state each time it becomes visible.
        if (super.showMenu()) {
            scrubber.refresh(WorkContentStore.getInstance());
            AnalyticsManager.getInstance().trackReadingMenusRaise();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        assetSource = WorkContentStore.getInstance();

        View root = inflater.inflate(R.layout.fragment_scrubber_player, container, false);
        final View controlsView = root.findViewById(R.id.fullscreen_content_controls);
        scrubber = root.findViewById(R.id.scrubber);

        // Runs after the controls view is found, because setupViews receives it together with the
        // root.
        super.setupViews(root, controlsView);

        // A tap hides the fullscreen controls first and then crossfades to the tapped tracker's
        // page.
        scrubber.setOnItemClickListener(new ScrubberView.ItemClickListener() {
            @Override
            public void onItemClick(ContentState.Tracker target) {
                onScrubberItemClick(target);
            }
        });

        return root;
    }

    //
    // Menu
    //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here; the callback only starts the work loader. The activity and the
        // store are captured now for use in onCreateLoader.
        final Activity activity = getActivity();
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        final WorkContentStore store = WorkContentStore.getInstance();
        // LoaderManager reuses a loader that already exists under id 2, so creating the menu again
        // does not start a second load.
        loaderManager.initLoader(2, null, new LoaderManager.LoaderCallbacks<Work>() {

            @Override
            public Loader<Work> onCreateLoader(int i, Bundle bundle) {
                return new WorkLoader(activity, workId, store);
            }

            @Override
            public void onLoadFinished(Loader<Work> loader, Work work) {
                // A failed load delivers null, which setWork ignores.
                setWork(work);
            }

            @Override
            public void onLoaderReset(Loader<Work> loader) {
                // no op
            }
        });
    }

    private void onScrubberItemClick(ContentState.Tracker tracker) {
        fullscreenController.hide();
        loadPage(tracker.pageId, PageTransition.CROSSFADE);
    }

    protected boolean canAdvance() {
        throw new AbstractMethodError();
    }

    @Override
    protected void onScriptLoaded(ContentState state) {
        // The superclass runs first. The method then stops if the script reported an error or if
        // the fragment is no longer attached to an activity.
        super.onScriptLoaded(state);
        if (state.getError() != null) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final HashMap<String, ContentState.Tracker> trackers = state.getTrackers();
        final AssetSource.DownloadStatus downloadStatus = WorkContentStore.getInstance().getStatus(workId);
        // The download status should always be present; if it is
        // missing the error is reported and nothing more is done.
        if (downloadStatus == null) {
            Log.e("ScrubberPlayerFragment", "onScriptLoadFinished: no downloadStatus, something is not right workId=" + workId);
            Toast.makeText(activity, StringRes.error_page_load, Toast.LENGTH_LONG).show();
            AnalyticsManager.getInstance().trackReadingPageLoadFailed("no-download-status", null);
            return;
        }

        // If the download is complete mark all trackers as ready. Otherwise
        // add the trackers to the download monitor so they can be updated as the
        // download proceeds.
        if (downloadStatus.getState() == AssetSource.DownloadStatus.DownloadState.COMPLETE) {
            // An empty tracker map skips both loops and still reaches setScrubberItems.
            for (ContentState.Tracker tracker : trackers.values()) {
                tracker.setReady(true);
            }
        } else {
            for (ContentState.Tracker tracker : trackers.values()) {
                downloadStatus.addTracker(tracker.pageId, tracker);
            }
        }

        // Item order follows the script's ordered flag, and the layout direction follows
        // rightToLeft.
        scrubber.setScrubberItems(trackers, script.isOrdered(), rightToLeft);
    }

    @Override
    protected void onPageLoaded(ViewState pageData) {
        super.onPageLoaded(pageData);

        if (pageData.getError() == null) {
            // This uses the field this.pageData rather than the parameter, and it runs only for
            // loads without an error.
            scrubber.setNeighbors(workId, script.getFirstPage(), history, this.pageData.getPageChain());
        }
    }

    //
    // Share
    //
    protected Intent buildShareIntent() {
        throw new AbstractMethodError();
    }


    /**
     * Being a static nested class, it holds no implicit reference to the fragment. The constructor
     * stores its path argument as workId.
     */
    private static final class WorkLoader extends ResultLoader<Work> {
        final String workId;
        final WorkContentStore store;

        public WorkLoader(Context context, String path, WorkContentStore store) {
            super(context);
            this.workId = path;
            this.store = store;
        }

        @Override
        public Work loadInBackground() {
            // An IOException is logged and becomes a null result; any other exception is not
            // caught here.
            try {
                return store.loadWork(workId);
            } catch (IOException e) {
                Log.w("ScrubberPlayerFragment", "work data load failed", e);
                return null;
            }
        }
    }
}
