/*
 * Shows one series page and fades between a loading panel, an error panel and the content. bind
 * clears the previous content and inflates a header, a description and an episode section header
 * into the content column. It then adds a recycler view that shows the episodes as a list or a
 * three-column grid, and wires a sort sheet, a filter sheet and a touch mask over the page.
 * allEpisodes keeps the list passed to bind, while visibleEpisodes is its filtered and sorted
 * copy, one list instance that both adapters share: applyFilter rebuilds it from allEpisodes and
 * onSortChanged reorders it in place. Choices in the sheets' radio groups update that list and are
 * reported as indices to the fragment through SortFilterListener, and bind must have run before
 * applyFilter, onSortChanged or either show-sheet method, since they use the adapters and sheet
 * behaviors it creates.
 */
package com.cyrelor.reader.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.billing.BillingManager.SkuInfo;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.SeriesFragment;
import com.cyrelor.reader.adapters.WorkGridAdapter;
import com.cyrelor.reader.adapters.WorkListAdapter;
import com.cyrelor.reader.image.BlurBackgroundTask;
import com.cyrelor.reader.menu.FilterListener;
import com.cyrelor.reader.interfaces.SortListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;

/**
 * Implements the section header's sheet listener plus the sort and filter listener interfaces;
 * showSortSheet, showFilterSheet and onSortChanged are the overridden entry points.
 */
public class SeriesFragmentView extends CoordinatorLayout implements SeriesEpisodeSectionHeaderView.SheetListener, SortListener, FilterListener {

    public final static String TAG = SeriesFragmentView.class.getSimpleName();

    /**
     * Selects the single panel that setViewState leaves visible.
     */
    public enum ViewState {
        LOADING, CONTENT, ERROR
    }

    /**
     * Cached in the constructor; onMeasure reads the orientation from it and the radio-group
     * listeners read their content descriptions from it.
     */
    private final Resources resources;

    /**
     * Child views are looked up by id later, in setViewState or bind, because the inflated
     * children are added only after the constructor has run.
     */
    private View loadingView;
    private View errorView;
    private LinearLayout contentLayout;
    private ImageView coverView;
    private SeriesHeaderView headerView;
    private SeriesDescriptionView descriptionView;
    private SeriesEpisodeSectionHeaderView episodeSectionHeader;
    private SeriesRecyclerView recyclerView;
    private WorkListAdapter listAdapter;
    private WorkGridAdapter gridAdapter;
    /**
     * The same list object the caller passed to bind, not a copy; filters and the editors' order
     * are rebuilt from it, so changes made to it show up at the next filter or sort.
     */
    private LinkedList<WorkDownloadTask> allEpisodes;
    /**
     * The fragment given to bind; it receives the sort and filter index chosen in each radio
     * group.
     */
    private SortFilterListener sortFilterListener;
    /**
     * Both sheet behaviors come from BottomSheetBehavior.from on sheet views found in bind, and
     * both use sheetCallback.
     */
    private BottomSheetBehavior sortSheetBehavior;
    private RadioGroup sortingRadioGroup;
    private BottomSheetBehavior filterSheetBehavior;
    private RadioGroup filteringRadioGroup;
    /**
     * Overlay faded in whenever a sheet opens; its touch listener collapses expanded sheets and
     * consumes every touch while it is visible.
     */
    private View clickMask;
    private NestedScrollView filterSheet;
    private NestedScrollView sortSheet;
    /**
     * Last filter passed to applyFilter: 0 all, 1 owned, 2 on device; the editors' sort applies it
     * again.
     */
    private int filterMode;
    /**
     * Last sort passed to onSortChanged: 0 A to Z, 1 Z to A, 2 newest release first, 3 oldest
     * release first, 4 editors' order; it is applied again after each filter change.
     */
    private int sortMode;


    /**
     * The content column's own layout params, fetched once in bind; onMeasure changes their width
     * in place and does nothing while this is null.
     */
    private FrameLayout.LayoutParams contentLayoutParams;
    /**
     * Holds at most one pending cover task, since scheduleCoverLoad cancels the previous timer
     * before creating a new one.
     */
    private Timer coverTimer;

    /**
     * Shared by both sheets: when either settles collapsed or hidden, the mask fades out; slide
     * progress is ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {


        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                hideClickMask();


            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };
    /**
     * Created once and never replaced, so the adapters built in bind keep reading it; every filter
     * or sort mutates it in place and then passes it to both adapters again.
     */
    private LinkedList<WorkDownloadTask> visibleEpisodes = new LinkedList<>();

    public SeriesFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
    }

    /**
     * Fades the mask from opaque to clear over 250 ms and sets it GONE only at the end, so it
     * still catches touches during the fade and none afterwards.
     */
    private void hideClickMask() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(clickMask, "alpha", 1.0f, 0.0f);
        anim.setDuration(250);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                clickMask.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    /**
     * Makes the mask VISIBLE as the 250 ms fade-in starts; a GONE view neither draws nor receives
     * touches, so the fade would otherwise not be seen.
     */
    private void showClickMask() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(clickMask, "alpha", 0.0f, 1.0f);
        anim.setDuration(250);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                clickMask.setVisibility(View.VISIBLE);
            }
        });
        anim.start();
    }

    /**
     * Mode 0 shows a vertical list with listAdapter and mode 1 a three-column grid with
     * gridAdapter; any other value changes nothing. The work is posted to a Handler on the calling
     * thread's looper, so during bind it runs after the recycler view has been added to the
     * content column.
     */
    private void setViewMode(final int mode) {

        final Context context = getContext();

        // read the scroll position and swap the layout manager and adapter on the next loop pass
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {

                int topRowPosition = 0;

                // The manager is null on the first call after bind inflates a fresh recycler,
                // which leaves position 0; the cast holds in both modes because GridLayoutManager
                // extends LinearLayoutManager.
                if (recyclerView.getLayoutManager() != null) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    topRowPosition = layoutManager.findFirstVisibleItemPosition();
                }

                switch (mode) {

                    // list
                    case 0:
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                        recyclerView.setLayoutManager(linearLayoutManager);
                        recyclerView.setAdapter(listAdapter);
                        recyclerView.scrollToPosition(topRowPosition);
                        break;

                    // grid
                    case 1:
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
                        recyclerView.setLayoutManager(gridLayoutManager);
                        recyclerView.setAdapter(gridAdapter);
                        // Brings the item that led the old layout back into view: if item 7 was
                        // first in the list, the grid scrolls to item 7, which is in its third row
                        // (7 / 3 = 2, counting rows from 0).
                        recyclerView.scrollToPosition(topRowPosition);
                        break;
                }
            }
        });
    }

    /**
     * Empties the content column, resets the header, description and section header, and drops
     * their references so the next bind inflates new ones; the recycler view leaves the column,
     * but its field and adapter stay until resetViews.
     */
    public void clearContent() {

        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }

        if (headerView != null) {
            headerView.reset();
            headerView = null;
        }

        if (descriptionView != null) {
            descriptionView.reset();
            descriptionView = null;
        }

        if (episodeSectionHeader != null) {
            episodeSectionHeader.reset();
            episodeSectionHeader = null;
        }
    }

    /**
     * Called at the start of bind; detaching the adapter also unregisters the recycler's
     * empty-state observer from it.
     */
    public void resetViews() {

        clearContent();

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        if (headerView != null) {
            headerView.reset();
        }
    }

    /**
     * Sizes and centers the content column in pixels before the children are measured: landscape
     * with W = 1920 gives max(480, 1536) = 1536 at x = 192, and landscape with W = 500 gives 480
     * at x = 10.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int W = MeasureSpec.getSize(widthMeasureSpec);

        if (contentLayoutParams != null && resources != null) {
            boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // In portrait the minimum is W itself, so W = 1080 gives width 1080 at x = 0 and the
            // column fills the width.
            final int minContentWidth = landscape ? 480 : W;

            // width is at least 80% of the screen width, and at least 480 in
            // landscape mode
            int width = (int) Math.max(minContentWidth, 0.8f * W);

            // center the horizontal position
            int x = (W - width) / 2;

            contentLayoutParams.width = width;
            contentLayout.setLayoutParams(contentLayoutParams);
            contentLayout.setX(x);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Hides all three panels, then fades in the chosen one. A panel that was already showing is
     * set GONE first and then faded in again, while the others skip their animation if already
     * GONE. contentLayout is null until bind, and fadeView ignores null views.
     */
    public void setViewState(final ViewState viewState) {

        // A load that fails comes before the first bind, which looks up the other views.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            errorView = findViewById(R.id.series_error_view);
        }
        fadeView(loadingView, false);
        fadeView(errorView, false);
        fadeView(contentLayout, false);


        switch (viewState) {
            case ERROR:
                fadeView(errorView, true);
                break;

            case CONTENT:
                fadeView(contentLayout, true);
                break;

            case LOADING:
                fadeView(loadingView, true);
                break;
        }
    }

    /**
     * Rebuilds visibleEpisodes from allEpisodes in its original order, dropping any sort, which is
     * why callers sort again afterwards. An unknown mode is logged and keeps every work, but it is
     * still stored as filterMode. Needs the adapters created in bind.
     */
    public void applyFilter(int filterMode) {

        visibleEpisodes.clear();
        this.filterMode = filterMode;
        switch (filterMode) {
            // show all
            case 0:
                visibleEpisodes.addAll(allEpisodes);
                break;

            // show only owned items
            case 1:
                for (WorkDownloadTask workDownloadTask : CollectionUtils.emptyIfNull(allEpisodes)) {
                    SkuInfo skuInfo = workDownloadTask.findOwnedPurchase();
                    // A null purchase lookup, or info without a purchase, drops the work.
                    if (skuInfo != null && skuInfo.hasPurchase()) {
                        visibleEpisodes.add(workDownloadTask);
                    }
                }
                break;

            // show only items loaded on device
            case 2:

                for (WorkDownloadTask workDownloadTask : CollectionUtils.emptyIfNull(allEpisodes)) {
                    // A work without a download, or with one not yet complete, is left out.
                    if (workDownloadTask.download != null && workDownloadTask.download.isComplete()) {
                        visibleEpisodes.add(workDownloadTask);
                    }
                }
                break;
            default:
                Log.d(TAG, "Unknown filter type");
                visibleEpisodes.addAll(allEpisodes);
        }

        gridAdapter.setWorks(visibleEpisodes);
        listAdapter.setWorks(visibleEpisodes);
    }

    /**
     * Collapses the filter sheet so the two sheets are not open together, expands the sort sheet,
     * moves accessibility focus to it and fades the mask in. Needs the behaviors set in bind.
     */
    @Override
    public void showSortSheet() {
        filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        sortSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        sortSheet.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        showClickMask();
    }

    /**
     * Mirror of showSortSheet for the filter sheet.
     */
    @Override
    public void showFilterSheet() {
        sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        filterSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        filterSheet.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        showClickMask();
    }

    /**
     * Collapses both sheets and returns true when either is expanded; returns false before bind
     * has created the behaviors or when neither is expanded. The mask then fades out through
     * sheetCallback once a sheet settles.
     */
    public boolean closeSheets() {

        if (filterSheetBehavior == null || sortSheetBehavior == null) {
            return false;
        }

        boolean closedSheet = false;

        if (filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ||
                sortSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {

            sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            closedSheet = true;

        }

        return closedSheet;
    }


    /**
     * Counts as loading until the loading view has been looked up, so it is true before the first
     * setViewState or bind.
     */
    public boolean isLoadingShown() {
        return loadingView == null || loadingView.getVisibility() == View.VISIBLE;
    }

    /**
     * Rebuilds the whole page for one series. The order of inflation sets the column order:
     * header, description, section header, then the recycler view and its empty view. After the
     * content is shown, the view mode is chosen, the sheets, mask and radio groups are wired, and
     * applySelection restores the given filter and sort. Each call replaces the adapters and
     * listeners from the previous call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(SeriesFragment seriesFragment, final Series series, LinkedList<WorkDownloadTask> loadedEpisodes, int sort, int filter) {

        resetViews();

        final Context context = getContext();

        // Returns only after resetViews, so a null argument leaves the page cleared and the view
        // state unchanged.
        if (series == null || loadedEpisodes == null || seriesFragment == null) {
            return;
        }

        // Child views are looked up once; later binds reuse them because contentLayout stays set,
        // and the params taken here are the ones onMeasure resizes.
        if (contentLayout == null) {
            loadingView = findViewById(R.id.loading);
            errorView = findViewById(R.id.series_error_view);
            contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
            coverView = (ImageView) findViewById(R.id.cover);
            contentLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // schedule loading of the series cover image
        Map<String, String> cover = series.cover;
        if (cover != null) {
            final double DEFAULT_RATIO = 16.0f / 9.0f;
            String maxWidthUrl = CoverUrlBuilder.buildUrl(cover, DEFAULT_RATIO, 640.0);

            // The cover is loaded by a delayed task; calling bind again cancels the task if it has
            // not run yet.
            scheduleCoverLoad(maxWidthUrl);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Every series shares the view mode preference under this one key, and 0 is the list.
        final int DEFAULT_VIEW_MODE = 0;
        final String SERIES_VIEW_MODE_KEY = "SeriesViewMode";

        // series header
        headerView = (SeriesHeaderView) layoutInflater.inflate(R.layout.view_series_header, contentLayout, false);
        headerView.bind(series);
        contentLayout.addView(headerView);

        // series description
        descriptionView = (SeriesDescriptionView) layoutInflater.inflate(R.layout.view_series_description, contentLayout, false);
        descriptionView.bind(series);
        contentLayout.addView(descriptionView);

        int viewMode = preferences.getInt(SERIES_VIEW_MODE_KEY, DEFAULT_VIEW_MODE);

        // empty recycler view
        final FrameLayout emptyView = (FrameLayout) layoutInflater.inflate(R.layout.view_empty_recycler_state, contentLayout, false);

        // work recycler view

        recyclerView = (SeriesRecyclerView) layoutInflater.inflate(R.layout.view_work_recycler_view, contentLayout, false);
        recyclerView.setHasFixedSize(true);
        // The recycler shows this view instead of itself whenever its adapter reports zero items.
        recyclerView.setEmptyView(emptyView);

        // Turns off nested scrolling, so the recycler's scrolls are not passed up to
        // nested-scrolling parents.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);


        sortFilterListener = seriesFragment;
        // allEpisodes keeps the caller's list, while visibleEpisodes starts as a full copy and is
        // the single list both adapters read.
        allEpisodes = loadedEpisodes;
        visibleEpisodes.clear();
        visibleEpisodes.addAll(loadedEpisodes);
        listAdapter = new WorkListAdapter(context, visibleEpisodes);
        gridAdapter = new WorkGridAdapter(context, visibleEpisodes);

        episodeSectionHeader = (SeriesEpisodeSectionHeaderView) layoutInflater.inflate(R.layout.view_series_episode_section_header, contentLayout, false);
        episodeSectionHeader.setMode(viewMode);
        // Compares with the stored mode, so choosing the current mode again writes nothing, keeps
        // the layout and sends no analytics event; a real change is saved, applied and tracked.
        episodeSectionHeader.setModeListener(new SeriesEpisodeSectionHeaderView.ModeListener() {
            @Override
            public void onModeChanged(int newMode) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                int oldMode = sharedPreferences.getInt(SERIES_VIEW_MODE_KEY, DEFAULT_VIEW_MODE);

                if (oldMode != newMode) {
                    sharedPreferences.edit().putInt(SERIES_VIEW_MODE_KEY, newMode).apply();
                    setViewMode(newMode);

                    // Any mode other than 0 is reported as grid.
                    String viewMode = newMode == 0 ? "list" : "grid";
                    AnalyticsManager.getInstance().trackSeriesViewMode(series.id, viewMode);
                }
            }
        });
        episodeSectionHeader.setSortAndFilterListener(this);
        contentLayout.addView(episodeSectionHeader);

        // The content is shown before the view mode is set, and setViewMode's posted work attaches
        // the adapter only after the recycler view has been added below.
        setViewState(ViewState.CONTENT);
        // When isListViewOnly is true, the list is used whatever the stored preference says.
        if (Application.properties.isListViewOnly()) {
            setViewMode(0);
        } else {
            setViewMode(viewMode);
        }
        contentLayout.addView(recyclerView);
        contentLayout.addView(emptyView);

        // Sheets and mask are found by id in this layout; wiring them on each bind replaces the
        // previous callback and listeners.
        sortSheet = (NestedScrollView) findViewById(R.id.bottom_sort_sheet);
        sortSheetBehavior = BottomSheetBehavior.from(sortSheet);
        sortSheetBehavior.setBottomSheetCallback(sheetCallback);

        filterSheet = (NestedScrollView) findViewById(R.id.bottom_sheet_filter);
        filterSheetBehavior = BottomSheetBehavior.from(filterSheet);
        filterSheetBehavior.setBottomSheetCallback(sheetCallback);

        clickMask = findViewById(R.id.click_mask);
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Any down or move on the mask collapses the expanded sheets, and returning true
                // consumes every touch, so views under the visible mask never receive one.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {


                    if (filterSheetBehavior != null && filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                    }
                    if (sortSheetBehavior != null && sortSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }


                }

                return true;
            }
        });
        sortingRadioGroup = (RadioGroup) findViewById(R.id.sorting_radio_group);
        // Maps each sort button to its index, sorts here, then reports the same index to the
        // fragment. Every choice tints header button 1, and the editors' button clears the tint
        // again, so only a non-editors' sort stays highlighted. The sheet collapses after any
        // choice. RadioGroup.check calls this listener when the checked button changes, so
        // applySelection in bind reaches it too.
        sortingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                episodeSectionHeader.setIconColorFilter(1);
                if (resources != null) {
                    String contentDescription = resources.getString(R.string.sort_by_label);

                    switch (checkedId) {
                        case R.id.checkBox_z_to_a:
                            onSortChanged(1);
                            contentDescription = resources.getString(R.string.sort_by_z_to_a_description);
                            sortFilterListener.onSortSelected(1);
                            break;

                        case R.id.checkBox_a_to_z:
                            onSortChanged(0);
                            contentDescription = resources.getString(R.string.sort_by_a_to_z_description);
                            sortFilterListener.onSortSelected(0);
                            break;

                        case R.id.checkBox_release_new_first:
                            onSortChanged(2);
                            contentDescription = resources.getString(R.string.sort_by_release_new_first_description);
                            sortFilterListener.onSortSelected(2);
                            break;

                        case R.id.checkBox_release_old_first:
                            onSortChanged(3);
                            contentDescription = resources.getString(R.string.sort_by_release_old_first_description);
                            sortFilterListener.onSortSelected(3);
                            break;

                        case R.id.checkBox_editors:
                            onSortChanged(4);
                            episodeSectionHeader.clearIconColorFilter(1);
                            contentDescription = resources.getString(R.string.sort_by_label);
                            sortFilterListener.onSortSelected(4);
                            break;
                    }
                    episodeSectionHeader.setButtonContentDescription(1, contentDescription);
                    sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        filteringRadioGroup = (RadioGroup) findViewById(R.id.filtering_radio_group);
        // Same pattern for filters on header button 2: show all clears the tint, while owned and
        // on device keep it; the index goes to the fragment after the list has been filtered.
        filteringRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                episodeSectionHeader.setIconColorFilter(2);
                if (resources != null) {
                    String contentDescription = resources.getString(R.string.filter_label);

                    switch (checkedId) {
                        case R.id.filter_show_all:
                            applyFilter(0);
                            episodeSectionHeader.clearIconColorFilter(2);
                            contentDescription = resources.getString(R.string.filter_label);
                            sortFilterListener.onFilterSelected(0);

                            break;

                        case R.id.filter_show_owned:
                            applyFilter(1);
                            contentDescription = resources.getString(R.string.filter_show_owned_description);
                            sortFilterListener.onFilterSelected(1);

                            break;

                        case R.id.filter_on_device:
                            applyFilter(2);
                            contentDescription = resources.getString(R.string.filter_on_device_description);
                            sortFilterListener.onFilterSelected(2);

                            break;
                    }
                    // applyFilter leaves the episodes unsorted, so the current sort is applied again
                    onSortChanged(sortMode);
                    episodeSectionHeader.setButtonContentDescription(2, contentDescription);
                    filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // Restores the filter and sort passed in, both as list content and as checked buttons.
        applySelection(filter, sort);
    }

    /**
     * Filters and sorts first, then checks the matching buttons so the sheets show the same
     * choice; checking a different button also fires the listeners above, which filter or sort
     * again and report to the fragment. An unknown filter checks show all and an unknown sort
     * checks the editors' order, matching how applyFilter and onSortChanged treat unknown values.
     */
    private void applySelection(int filter, int sort) {
        applyFilter(filter);
        onSortChanged(sort);
        switch (filter) {
            case 2:
                filteringRadioGroup.check(R.id.filter_on_device);
                break;
            case 1:
                filteringRadioGroup.check(R.id.filter_show_owned);
                break;
            // any other value shows all items
            default:
                filteringRadioGroup.check(R.id.filter_show_all);
                break;
        }

        switch (sort) {
            case 0:
                sortingRadioGroup.check(R.id.checkBox_a_to_z);
                break;
            case 1:
                sortingRadioGroup.check(R.id.checkBox_z_to_a);
                break;
            case 2:
                sortingRadioGroup.check(R.id.checkBox_release_new_first);
                break;
            case 3:
                sortingRadioGroup.check(R.id.checkBox_release_old_first);
                break;
            // any other value uses the editors' order
            default:
                sortingRadioGroup.check(R.id.checkBox_editors);
                break;
        }
    }

    /**
     * Implemented by the fragment passed to bind; the indices match the radio-group mappings, with
     * sort 0 to 4 as in sortMode and filter 0 to 2 as in filterMode.
     */
    public interface SortFilterListener {
        void onSortSelected(int position);

        void onFilterSelected(int position);
    }

    /**
     * Cancelling the old Timer discards its task if it has not run, so only the latest series'
     * cover loads; the new task runs after 500 ms on the Timer's own background thread.
     */
    private void scheduleCoverLoad(String url) {
        if (coverTimer != null) {
            coverTimer.cancel();
        }
        coverTimer = new Timer();
        coverTimer.schedule(new BlurBackgroundTask(getContext(), coverView, url), 500);
    }

    /**
     * Skips null views and views already in the target state, so repeated calls don't replay the
     * animation; the visibility is set right after the system fade starts.
     */
    private void fadeView(View view, boolean fadeIn) {

        if (view == null) {
            return;
        }

        if (!fadeIn && view.getVisibility() == View.GONE) {
            return;
        }

        if (fadeIn && view.getVisibility() == View.VISIBLE) {
            return;
        }

        int visibility = fadeIn ? View.VISIBLE : View.GONE;
        int animationId = fadeIn ? android.R.anim.fade_in : android.R.anim.fade_out;
        Animation animation = AnimationUtils.loadAnimation(getContext(), animationId);

        view.startAnimation(animation);
        view.setVisibility(visibility);
    }


    /**
     * Reorders visibleEpisodes in place and refreshes both adapters. Collections.sort is stable,
     * so equal keys keep their filtered order. Editors' order is the order of allEpisodes,
     * restored by rebuilding through applyFilter with the current filter. An unknown value is
     * stored but leaves the order unchanged.
     */
    @Override
    public void onSortChanged(int sortMode) {

        this.sortMode = sortMode;
        switch (sortMode) {

            // editors' order
            case 4:
                visibleEpisodes.clear();
                visibleEpisodes.addAll(allEpisodes);
                applyFilter(filterMode);
                break;

            // release date, oldest first
            case 3:
                Collections.sort(visibleEpisodes, new Comparator<WorkDownloadTask>() {
                    @Override
                    public int compare(WorkDownloadTask w1, WorkDownloadTask w2) {
                        // Ascending by the natural order of the release values.
                        return w1.work.released.compareTo(w2.work.released);
                    }
                });
                break;

            // release date, newest first
            case 2:
                Collections.sort(visibleEpisodes, new Comparator<WorkDownloadTask>() {
                    @Override
                    public int compare(WorkDownloadTask w1, WorkDownloadTask w2) {
                        return w2.work.released.compareTo(w1.work.released);
                    }
                });
                break;

            // Z to A
            case 1:
                Collections.sort(visibleEpisodes, new Comparator<WorkDownloadTask>() {
                    @Override
                    public int compare(WorkDownloadTask w1, WorkDownloadTask w2) {
                        // The arguments are swapped to sort descending, and case is ignored.
                        return w2.work.sortableName.compareToIgnoreCase(w1.work.sortableName);
                    }
                });
                break;

            // A to Z
            case 0:
                Collections.sort(visibleEpisodes, new Comparator<WorkDownloadTask>() {
                    @Override
                    public int compare(WorkDownloadTask w1, WorkDownloadTask w2) {
                        return w1.work.sortableName.compareTo(w2.work.sortableName);
                    }
                });
                break;
        }

        // Both adapters get the list because setViewMode can swap either one in later.
        gridAdapter.setWorks(visibleEpisodes);
        listAdapter.setWorks(visibleEpisodes);
    }
}
