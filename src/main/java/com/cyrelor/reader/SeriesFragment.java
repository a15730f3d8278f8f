/*
 * Shows one series and its works. The series id comes from saved state or arguments, a data loader
 * fetches the series and its WorkDownloadTask list, and on success the view is bound and a billing
 * loader attaches purchase details to each task. The fragment listens to every task, answering
 * purchase requests, a signed-out user's download start with a sign-up prompt, and purchase errors
 * with dialogs. While resumed it asks NotificationScheduler to suppress notifications for the
 * series and its works, and on pause it lifts that. Sort and filter choices are kept in fields and
 * in saved state.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.billing.SeriesLoader;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.base.loader.DialogDividerStyler;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.ObserverBase.ItemCallback;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.cyrelor.reader.views.SeriesFragmentView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class SeriesFragment extends Fragment
        implements WorkDownloadTask.WorkDownloadListener, SeriesFragmentView.SortFilterListener {
    /**
     * Key for the series id both in the fragment arguments and in the saved instance state.
     */
    public static final String ARG_SERIES_ID = "id";
    private static final String EXTRA_SORT_TYPE = "extra_sort_type";
    private static final String EXTRA_FILTER_TYPE = "extra_filter_type";
    private static final String TAG = "SeriesFragment";
    private static final int LOADER_DATA = 0;
    /**
     * Also used by requestPurchase to look up the running billing loader.
     */
    private static final int LOADER_IAB = 1;

    public String seriesId;
    private SeriesFragmentView seriesFragmentView;
    private Series series;
    /**
     * Download tasks for the series' works; null until the data loader delivers, and null again
     * after releaseData.
     */
    private LinkedList<WorkDownloadTask> items;
    private int sortType;
    /**
     * Sort defaults to 4 and filter to 0 when nothing was saved; both change through the view's
     * callbacks.
     */
    private int filterType;

    public static SeriesFragment newInstance(final String id) {
        SeriesFragment fragment = new SeriesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SERIES_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        // Saved state wins over the arguments, so a recreated fragment keeps the user's sort and
        // filter; with neither present, seriesId stays null and both types keep their field
        // default of 0.
        if (savedInstanceState != null) {
            seriesId = savedInstanceState.getString(ARG_SERIES_ID);
            sortType = savedInstanceState.getInt(EXTRA_SORT_TYPE, 4);
            filterType = savedInstanceState.getInt(EXTRA_FILTER_TYPE, 0);
        } else if (args != null) {
            seriesId = args.getString(ARG_SERIES_ID);
            sortType = 4;
            filterType = 0;
        }

        // initLoader reuses a loader that already exists for LOADER_DATA, so after recreation the
        // last result is delivered again instead of being loaded anew.
        initSeriesLoader();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series, container, false);

        seriesFragmentView = (SeriesFragmentView) view.findViewById(R.id.series_fragment_view);
        updateDisplaySize();

        return view;
    }

    private void updateDisplaySize() {
        ImageLayoutManager displayManager = ImageLayoutManager.getInstance();
        // The layout is computed once from the full display size and then shared through the
        // ImageLayoutManager instance; later calls do nothing, as do calls without an activity.
        if (!displayManager.isLaidOut() && getActivity() != null) {
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            displayManager.computeLayout(getResources(), size.x, size.y);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (seriesFragmentView != null) {
            // Views are reset before releaseData clears their content and detaches every task
            // listener, so tasks stop reporting to this fragment once its views are gone.
            seriesFragmentView.resetViews();
        }
        releaseData();
    }

    private void initSeriesLoader() {
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(LOADER_DATA, null, new LoaderManager.LoaderCallbacks<SeriesLoader.SeriesResult>() {
            @Override
            public Loader<SeriesLoader.SeriesResult> onCreateLoader(int id, Bundle args) {
                Log.v(TAG, "onCreateDataLoader: id=" + seriesId);
                // Avoids setting LOADING again when the view already shows it.
                if (seriesFragmentView != null && !seriesFragmentView.isLoadingShown()) {
                    seriesFragmentView.setViewState(SeriesFragmentView.ViewState.LOADING);
                }
                return new SeriesLoader(getActivity(), seriesId);
            }

            @Override
            public void onLoadFinished(Loader<SeriesLoader.SeriesResult> loader, SeriesLoader.SeriesResult result) {
                Log.v(TAG, "onDataLoadFinished: id=" + seriesId);
                // On error the view shows ERROR and the billing loader is never started, so
                // requestPurchase later finds no billing loader.
                if (result.error != null) {
                    if (seriesFragmentView != null)
                        seriesFragmentView.setViewState(SeriesFragmentView.ViewState.ERROR);
                } else {
                    applySeriesData(result);
                    // Started only here, after applySeriesData has set series, because creating
                    // the billing loader reads series.works.
                    initIabLoader();
                }
            }

            @Override
            public void onLoaderReset(Loader<SeriesLoader.SeriesResult> loader) {
                // Passing null releases the old tasks and clears the view without binding
                // anything.
                applySeriesData(null);
            }
        });
    }

    private void initIabLoader() {
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager == null) return;
        loaderManager.initLoader(LOADER_IAB, null, new LoaderManager.LoaderCallbacks<BillingManager.SkuResult>() {
            @Override
            public Loader<BillingManager.SkuResult> onCreateLoader(int id, Bundle args) {

                Log.v(TAG, "onCreateIabLoader: id=" + seriesId);

                // Collect the SKUs of every paid work that is not free
                HashMap<String, HashSet<String>> skus = new HashMap<>();
                for (Work work : series.works) {
                    // Only paid works that are not free get an entry.
                    if (!work.paid || work.isFree()) continue;
                    String productId = BillingManager.normalizeSku(work.id, work.skus);
                    // Works for which normalizeSku returns no product id are left out.
                    if (productId == null) continue;
                    skus.put(productId, new HashSet<String>(work.skus));
                }
                return new BillingManager(getActivity(), skus);
            }

            @Override
            public void onLoadFinished(Loader<BillingManager.SkuResult> loader, BillingManager.SkuResult result) {
                Log.v(TAG, "onIabLoadFinished: id=" + seriesId);
                if (result.error == null) {
                    for (WorkDownloadTask downloadTask : items) {
                        for (String sku : downloadTask.work.skus) {
                            // The result is looked up by lower-case SKU, and Locale.US keeps that
                            // conversion the same under every device locale; a SKU Book_X matches
                            // the key book_x.
                            String lowercase = sku.toLowerCase(Locale.US);
                            if (result.skuInfos.containsKey(lowercase)) {
                                downloadTask.addPurchase(lowercase, result.skuInfos.get(lowercase));
                            }
                        }
                    }
                } else {
                    // On a billing error each task loses any purchase details it had.
                    for (WorkDownloadTask downloadTask : items) {
                        downloadTask.clearPurchases();
                        Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<BillingManager.SkuResult> loader) {
                Log.v(TAG, "onIabLoaderReset: id=" + seriesId);
            }
        });
    }

    private void applySeriesData(final SeriesLoader.SeriesResult result) {
        // Old tasks are detached first, so only the new list reports to this fragment.
        releaseData();
        series = (result == null ? null : result.series);
        items = (result != null ? result.works : null);

        // A null list is iterated as empty, and null entries are skipped.
        for (WorkDownloadTask downloadTask : CollectionUtils.emptyIfNull(items)) {
            if (downloadTask == null) continue;
            downloadTask.setListener(this);
        }

        // With no series, nothing is bound and the suppressed set is left unchanged.
        if (series == null) return;
        seriesFragmentView.bind(this, series, items, sortType, filterType);

        suppressNotifications();
    }

    private void suppressNotifications() {
        // Before any data only the series id is suppressed; once loaded, the series id and every
        // work id replace the previous set as a whole.
        if (seriesId == null) return;
        HashSet<String> ids = new HashSet<>();
        if (series == null) {
            ids.add(seriesId);
        } else {
            ids.add(series.id);
            for (Work work : series.works) ids.add(work.id);
        }
        NotificationScheduler.getInstance().replaceSuppressedSet(getActivity(), ids);
    }

    private void releaseData() {
        if (seriesFragmentView != null)
            seriesFragmentView.clearContent();

        if (items != null) {
            for (WorkDownloadTask downloadTask : items) {
                downloadTask.detachListener();
            }
        }

        series = null;
        items = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lifts the suppression so notifications for this series show again while it is not in
        // front.
        NotificationScheduler.getInstance().resetSuppressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Last read positions are reloaded because they may have changed while paused, for example
        // in the reader.
        suppressNotifications();
        // Before the first load items is null and there is nothing to refresh; afterwards the view
        // is bound again with the reloaded positions and the current sort and filter.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).loadLastRead();
            }

            if (seriesFragmentView != null) {
                seriesFragmentView.bind(this, series, items, sortType, filterType);
            }
        }
    }

    @Override
    public void onSortSelected(final int type) {
        // Only stored here; rebinding in onResume and the saved state reuse it.
        sortType = type;
    }

    @Override
    public void onFilterSelected(final int type) {
        // Stored the same way as the sort type.
        filterType = type;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_SERIES_ID, seriesId);
        outState.putInt(EXTRA_SORT_TYPE, sortType);
        outState.putInt(EXTRA_FILTER_TYPE, filterType);
    }

    public boolean isContentShown() {
        // Returns whatever closeSheets returns, or false when there is no view.
        return seriesFragmentView != null && seriesFragmentView.closeSheets();
    }

    @Override
    public void onWorkReady(Work work) {
    }

    @Override
    public void requestPurchase(WorkDownloadTask task, ItemCallback callback) {
        Item work = task.work;
        Log.i(TAG, "onPurchase: work.id=" + work.id);
        // The billing loader exists only once initIabLoader has run; without it the callback is
        // completed at once and no purchase starts.
        BillingManager billingManager = (BillingManager) getLoaderManager().<BillingManager.SkuResult>getLoader(LOADER_IAB);
        if (billingManager == null) {
            callback.onDone();
            return;
        }
        // The work's free flag is passed along to the purchase.
        billingManager.purchase(getActivity(), work.id, work.skus, callback, work.isFree());
    }

    /**
     * The prompt appears at most once per process because of Application.signUpPromptShown. It never appears
     * again after the user picks yes or no.
     */
    @Override
    public void onDownloadStarted(String workId) {
        // Show the sign-up prompt once if the user is not signed in
        final FragmentActivity activity = getActivity();
        UserSession session = UserSession.getInstance(activity);
        // The prompt needs an activity, a signed-out session, the ok_to_show_sign_up preference
        // still true (its default) and the process-wide flag still clear.
        if (activity != null && !session.isLoggedIn() &&
                PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ok_to_show_sign_up", true) &&
                !Application.signUpPromptShown) {
            // Set before the dialog is built, so a further download start in this process does not
            // show a second prompt.
            Application.signUpPromptShown = true;
            showSignUpDialog(activity);
        }
    }

    @SuppressLint("CommitTransaction")
    private void showSignUpDialog(final Activity activity) {
        final CharSequence title = getText(R.string.sign_up_title);
        final CharSequence message = getText(R.string.sign_up_message);
        final CharSequence positive = getText(R.string.sign_up_positive);
        final CharSequence negative = getText(R.string.sign_up_negative);
        final CharSequence later = getText(R.string.sign_up_later);

        final ContextThemeWrapper dialogContext =
                new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
        final AnalyticsManager analytics = AnalyticsManager.getInstance();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each prompt shown is tracked with the series id.
        analytics.trackSignUpPrompt(seriesId);

        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(StylingManager.styleBold(title));
        builder.setMessage(StylingManager.styleRegular(message));

        builder.setPositiveButton(StylingManager.styleRegular(positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes and No both turn the preference off; Later leaves it on, so a new process
                // may prompt again.
                prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                dialog.dismiss();
                // Start the account activity
                getFragmentManager().beginTransaction().addToBackStack(null);
                Intent intent = new Intent(getActivity(), AccountActivity.class)
                        .putExtra("extra_account_intent", "extra_signin");
                startActivity(intent);
                analytics.trackSignUpYes();
            }
        });
        builder.setNegativeButton(StylingManager.styleRegular(negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                dialog.dismiss();
                analytics.trackSignUpNo();
            }
        });
        builder.setNeutralButton(StylingManager.styleRegular(later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                analytics.trackSignUpLater();
            }
        });

        // Prevent back press dismissal, so user must touch one of the buttons
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.show();

        // Styled after show(), when the dialog's views have been created.
        DialogDividerStyler.applyDividerColor(dialogContext, dialog);
    }

    /**
     * Shows a download error dialog that offers to open My Books.
     */
    @Override
    public void onPurchaseRequired(Work work, int errorCode) {
        // A detached fragment has no activity to build the dialog from.
        if (!isAdded())
            return;

        final Context context = getActivity();
        if (context != null) {
            Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle(context.getString(R.string.error_download, work.name));
            builder.setMessage(context.getString(R.string.error_subscription, errorCode));
            builder.setPositiveButton(context.getString(R.string.remove_button_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The positive button opens the drawer activity titled My Books, with
                    // extra_start_tab set to 2.
                    final Intent intent = DrawerActivity.createIntentWithExtras(
                            context, null, null,
                            getString(R.string.drawer_my_books),
                            12, true);
                    intent.putExtra("extra_start_tab", 2);
                    context.startActivity(intent);
                }
            });
            builder.setNegativeButton(context.getString(R.string.dismiss_button_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Shows a purchase error dialog on the main thread.
     */
    @Override
    public void onPurchaseCancelled(final Work work) {
        // The callback may arrive on another thread; posting to the main looper moves the dialog
        // work onto the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A fragment detached meanwhile has no activity to show the dialog in.
                if (!isAdded()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_iab));
                builder.setMessage(getString(R.string.error_purchase, work.name));
                builder.setPositiveButton(getString(R.string.ok_label), null);
                builder.create().show();
            }
        });
    }
}
