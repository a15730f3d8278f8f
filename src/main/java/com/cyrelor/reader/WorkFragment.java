/*
 * Shows the details of one work and handles its download and purchase flow. onActivityCreated
 * reads workId and starts loader 0, a WorkLoader. A successful result goes to showWork, which
 * stores the work and its download task, registers the fragment as the task's listener and binds
 * the view. Only then does loader 1 start: a BillingManager built from the work's SKUs, whose
 * result records purchase details on the task. As the task's listener, the fragment handles
 * download and purchase events with a one-time sign-up prompt for logged-out users, purchase
 * requests routed to loader 1, and dialogs for required or cancelled purchases. The work and task
 * fields are set together in showWork and cleared together in clearWork.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrelor.reader.R;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.billing.WorkLoader;
import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.ObserverBase.ItemCallback;
import com.cyrelor.base.loader.DialogDividerStyler;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.cyrelor.reader.views.WorkFragmentView;
import com.cyrelor.reader.views.WorkRelatedView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class WorkFragment extends Fragment implements WorkDownloadTask.WorkDownloadListener {
    private WorkFragmentView fragmentView;
    /**
     * Holds the download task from the WorkLoader result. It is null until showWork runs and again
     * after clearWork.
     */
    private WorkDownloadTask billing;

    private Work work;

    /**
     * The four listener fields are built lazily on the first bind and then kept, so rebinding in
     * onResume hands the view the same instances.
     */
    private HorizontalImageViewer.OnCoverClickListener imageClickListener;
    private View.OnClickListener coverClickListener;
    public String workId;
    private WorkRelatedView.OnIntentListener relatedClickListener;
    private View.OnClickListener seriesClickListener;

    /**
     * The listener reads the work field at click time, so it follows whichever work is currently
     * shown rather than the one present when the listener was created.
     */
    private View.OnClickListener coverClickListener() {
        if (coverClickListener == null) {
            coverClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the cover is shown, wrapped in a one-image list and opened at index 0.
                    ImageMapList mapList = new ImageMapList(work.cover);
                    openImageViewer(mapList, 0);
                    AnalyticsManager.getInstance().trackWorkCoverImage(work.id);
                }
            };
        }

        return coverClickListener;
    }

    private HorizontalImageViewer.OnCoverClickListener imageClickListenerFactory() {
        if (imageClickListener == null) {
            imageClickListener = new HorizontalImageViewer.OnCoverClickListener() {
                @Override
                public void onCoverClick(int position) {
                    // Opens the preview images with the tapped position and records a preview view
                    // for this work.
                    openImageViewer(work.getPreviewImagesAsImageMapList(), position);
                    AnalyticsManager.getInstance().trackWorkPreviewImage(work.id);
                }
            };
        }

        return imageClickListener;
    }

    private WorkRelatedView.OnIntentListener relatedClickListenerFactory() {
        if (relatedClickListener == null) {
            relatedClickListener = new WorkRelatedView.OnIntentListener() {
                @Override
                public void onIntent(Intent intent) {
                    // A null intent from the related view is ignored.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            };
        }

        return relatedClickListener;
    }

    private View.OnClickListener seriesClickListenerFactory() {
        if (seriesClickListener == null) {
            seriesClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the series and its id must be present, otherwise the click does
                    // nothing.
                    if (work.series != null && work.series.id != null) {
                        AnalyticsManager.getInstance().trackWorkSeriesSelected(work.id,
                                work.series.id);
                        startActivity(SeriesActivity.createIntent(getActivity(), work.series.id));
                    }
                }
            };
        }

        return seriesClickListener;
    }

    /**
     * fragmentView must be set before this runs, since clearList is called without a null check.
     * Detaching the old task's listener before dropping the task stops it from calling back into
     * this fragment.
     */
    private void clearWork() {
        fragmentView.clearList();

        if (billing != null) billing.detachListener();

        billing = null;
        work = null;
    }

    private void startWorkLoader() {
        final androidx.loader.app.LoaderManager manager = androidx.loader.app.LoaderManager.getInstance(this);
        // With id 0, initLoader reuses an existing loader and redelivers its last result after a
        // configuration change, instead of starting a new load.
        manager.initLoader(0, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<WorkLoader.WorkResult>() {
            @Override
            public androidx.loader.content.Loader<WorkLoader.WorkResult> onCreateLoader(int i, Bundle args) {
                Log.v("WorkFragment", "onCreateDataLoader: id = " + workId);
                // The loading state is set only when a view exists and is not already showing
                // loading.
                if (fragmentView != null && !fragmentView.isLoadingVisible()) {
                    fragmentView.setViewState(WorkFragmentView.ContentState.LOADING);
                }
                return new WorkLoader(getActivity(), workId);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader<WorkLoader.WorkResult> loader,
                                       WorkLoader.WorkResult data) {
                Log.v("WorkFragment", "onDataLoadFinished: id = " + workId);
                if (data.error == null) {
                    // showWork runs first because loader 1's onCreateLoader reads the work field
                    // that showWork sets.
                    showWork(data);
                    startIabLoader();
                } else {
                    if (fragmentView != null) {
                        fragmentView.setViewState(WorkFragmentView.ContentState.ERROR);
                    }
                }
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader<WorkLoader.WorkResult> loader) {
                Log.v("WorkFragment", "onDataLoaderReset: id = " + workId);
                // A reset clears the work, the task and the list through the null path of
                // showWork.
                showWork(null);
            }
        });
    }

    private void startIabLoader() {
        androidx.loader.app.LoaderManager manager = getLoaderManager();
        // With no manager available, the billing check is skipped.
        if (manager == null) return;

        manager.initLoader(1, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<BillingManager.SkuResult>() {
            @Override
            public androidx.loader.content.Loader<BillingManager.SkuResult> onCreateLoader(int i, Bundle bundle) {
                Log.v("WorkFragment", "onCreateIabLoader: id = " + workId);

                // Maps one lowercased parent SKU to the lowercased set of the work's SKUs. For
                // example, skus {"A1","B2"} with parent "P" give {"p" -> {"a1","b2"}}. An unpaid
                // or free work, or a null parent, leaves the map empty.
                final HashMap<String, HashSet<String>> skus = new HashMap<>();
                if (work.paid && !work.isFree()) {
                    String parent = BillingManager.normalizeSku(work.id, work.skus);
                    if (parent != null) {
                        HashSet<String> values = new HashSet<>();
                        for (String value : work.skus) {
                            // Locale.US makes lowercasing independent of the device locale, so
                            // these keys match the ones looked up in onLoadFinished.
                            values.add(value.toLowerCase(Locale.US));
                        }
                        skus.put(parent.toLowerCase(Locale.US), values);
                    }
                }

                return new BillingManager(getActivity(), skus);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader<BillingManager.SkuResult> loader,
                    BillingManager.SkuResult result) {
                Log.v("WorkFragment", "onIabLoadFinished: id=" + workId);
                // On error, the task's purchases are cleared and a long toast is shown.
                if (result.error != null) {
                    billing.clearPurchases();
                    Toast toast = Toast.makeText(
                            getActivity(), R.string.error_iab, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // Each SKU of the task's work is lowercased the same way as when the map was
                    // built, then looked up in skuInfos. SKUs without details are skipped.
                    for (String id : billing.work.skus) {
                        String sku = id.toLowerCase(Locale.US);
                        HashMap<String, BillingManager.SkuInfo> skuInfos = result.skuInfos;
                        if (skuInfos != null && skuInfos.containsKey(sku)) {
                            BillingManager.SkuInfo details = skuInfos.get(sku);
                            billing.addPurchase(sku, details);
                        }
                    }
                }
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader<BillingManager.SkuResult> loader) {
                // Nothing is released on reset.
                Log.v("WorkFragment", "onIabLoaderReset: id=" + workId);
            }
        });
    }

    private void suppressNotifications() {
        // Without an id, the current suppression is left in place.
        if (workId == null) {
            return;
        }

        // The new set replaces any previous suppression with this work alone.
        HashSet<String> suppressed = new HashSet<>();
        suppressed.add(workId);
        NotificationScheduler.getInstance().replaceSuppressedSet(
                getActivity(), suppressed);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fragmentView != null) {
            // Views are reset before clearWork empties the list and detaches the task.
            fragmentView.resetViews();
        }
        clearWork();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Lifts the suppression that onResume and showWork install.
        NotificationScheduler.getInstance().resetSuppressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the suppression that onPause() clears.
        suppressNotifications();

        // The last read position is reloaded and the view rebound only when a work has already been shown.
        if (billing != null) {
            // billing is non-null only after a work has been shown, so the rebind is skipped while
            // the work is still loading.
            billing.loadLastRead();

            if (fragmentView != null) {
                fragmentView.bindWork(
                        work, billing,
                        coverClickListener(),
                        imageClickListenerFactory(),
                        seriesClickListenerFactory(),
                        relatedClickListenerFactory());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as newInstance, so onActivityCreated() restores the id from either source.
        outState.putString("id", workId);
    }

    /**
     * The id is stored under "id", where onActivityCreated reads it when there is no saved state.
     */
    public static WorkFragment newInstance(String id) {
        WorkFragment fragment = new WorkFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Saved state wins over the arguments.
        if (savedInstanceState != null) {
            workId = savedInstanceState.getString("id");
        } else if (bundle != null) {
            workId = bundle.getString("id");
        }

        // Started only after workId is read, because the loader's onCreateLoader builds a
        // WorkLoader from it.
        startWorkLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_work, container,false);
        fragmentView = (WorkFragmentView)result.findViewById(R.id.work_fragment_view);
        // The image layout is computed once for the shared ImageLayoutManager, from the display
        // size in pixels. It is skipped when the layout already exists or no activity is attached.
        ImageLayoutManager manager = ImageLayoutManager.getInstance();
        if (!manager.isLaidOut() && getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            manager.computeLayout(getResources(), size.x, size.y);
        }
        return result;
    }

    @Override
    public void onWorkReady(Work work) { }

    @SuppressLint("CommitTransaction")
    private void showSignUpDialog(Activity activity) {
        CharSequence title = getText(R.string.sign_up_title);
        CharSequence messageString = getText(R.string.sign_up_message);
        CharSequence positive = getText(R.string.sign_up_positive);
        CharSequence negative = getText(R.string.sign_up_negative);
        CharSequence later = getText(R.string.sign_up_later);

        ContextThemeWrapper themedContext =
                new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
        // The positive and negative buttons set "ok_to_show_sign_up" to false, which stops the
        // prompt for good. The later button leaves it set, so only the process-wide flag checked
        // in onDownloadStarted holds the prompt back.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        final AnalyticsManager analytics = AnalyticsManager.getInstance();
        analytics.trackSignUpPrompt(workId);

        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(themedContext);
        builder.setTitle(StylingManager.styleBold(title));
        builder.setMessage(StylingManager.styleRegular(messageString));

        builder.setPositiveButton(StylingManager.styleRegular(positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                        dialog.dismiss();

                        getChildFragmentManager().beginTransaction().addToBackStack(null);

                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                        // Opens AccountActivity with "extra_signin" under the account extra.
                        intent.putExtra("extra_account_intent", "extra_signin");
                        startActivity(intent);
                        analytics.trackSignUpYes();
                    }
                });
        builder.setNegativeButton(StylingManager.styleRegular(negative),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                        dialog.dismiss();
                        analytics.trackSignUpNo();
                    }
                });

        builder.setNeutralButton(StylingManager.styleRegular(later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        analytics.trackSignUpLater();
                    }
                });
        // The dialog is not cancelable, so it closes only through one of its three buttons, and
        // each button records the choice.
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.show();
        // The divider colour is applied after show().
        DialogDividerStyler.applyDividerColor(themedContext, dialog);
    }

    @Override
    public void onDownloadStarted(String id) {
        FragmentActivity activity = getActivity();
        UserSession session = UserSession.getInstance(activity);
        // The prompt is considered only when an activity is attached and no user is logged in.
        if (activity != null && !session.isLoggedIn()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (prefs.getBoolean("ok_to_show_sign_up", true) && !com.cyrelor.base.Application.signUpPromptShown) {
                // Application.signUpPromptShown is set before the dialog opens, so later downloads in the same
                // process cannot show it again.
                com.cyrelor.base.Application.signUpPromptShown = true;
                showSignUpDialog(activity);
            }
        }
    }

    @Override
    public void requestPurchase(WorkDownloadTask task, ItemCallback callback) {
        // The task's work is used as an Item for its id, SKUs and free flag.
        Item item = task.work;
        Log.i("WorkFragment", "onPurchase: work.id=" + item.id);

        androidx.loader.app.LoaderManager manager = getLoaderManager();
        // Loader 1 holds the BillingManager created in startIabLoader. If that loader has not been
        // started, for example while the work is still loading or after a load error, getLoader
        // returns null and the callback completes at once with no purchase.
        BillingManager billingManager =
                (BillingManager)manager.<BillingManager.SkuResult>getLoader(1);
        if (billingManager == null) {
            callback.onDone();
            return;
        }
        billingManager.purchase(getActivity(), item.id, item.skus, callback, item.isFree());
    }

    @Override
    public void onPurchaseRequired(Work work, int status) {
        // A detached fragment has no activity to build the dialog from, so the event is dropped.
        if (!isAdded()) return;

        Context context = getActivity();
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(wrapper);
        builder.setTitle(context.getString(R.string.error_download, work.name));
        // The status value is formatted into the subscription message.
        builder.setMessage(context.getString(R.string.error_subscription, status));
        builder.setPositiveButton(context.getString(R.string.remove_button_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens DrawerActivity on the my-books entry with
                        // extra_start_tab set to 2, started from the captured context.
                        Intent intent = DrawerActivity.createIntentWithExtras(
                                getActivity(), null, null, getString(R.string.drawer_my_books), 12, true);
                        intent.putExtra("extra_start_tab", 2);
                        context.startActivity(intent);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.dismiss_button_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPurchaseCancelled(final Work work) {
        // Posting to the main looper lets the task report a cancellation from any thread, while
        // the dialog is always built on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // A fragment detached meanwhile has no activity to show the dialog in.
                if (!isAdded()) {
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_iab))
                        .setMessage(getString(R.string.error_purchase, work.name))
                        .setPositiveButton(getString(R.string.ok_label), null)
                        .create().show();
            }
        });
    }

    /** Opens the image viewer with the given images.
     * @param mapList the combined list of images to be used (preview images and cover)
     * @param position the selected image; not passed on to the viewer
     */
    private void openImageViewer(ImageMapList mapList, int position) {
        Intent intent = ImageViewerActivity
                .createIntent(getActivity(), mapList);
        startActivity(intent);
    }

    /** bind data/view **/
    private void showWork(WorkLoader.WorkResult result) {
        // Clearing first detaches the previous task's listener before a new one is attached. It
        // also covers the null result passed on a loader reset.
        clearWork();

        if (result == null) {
            return;
        }

        work = result.work;
        billing = result.task;
        // From here on, the task reports download and purchase events to this fragment.
        billing.setListener(this);

        fragmentView.bindWork(
                work, billing,
                coverClickListener(),
                imageClickListenerFactory(),
                seriesClickListenerFactory(),
                relatedClickListenerFactory());
        fragmentView.setViewState(WorkFragmentView.ContentState.LIST);

        // Suppression is applied once a work is bound, and applied again by onResume after each
        // pause.
        suppressNotifications();
    }
}
