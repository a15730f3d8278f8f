/*
 * Shows the contents of one bundle item: it reads the bundle id and type from saved state or
 * arguments, then starts list loader 0, whose result fills the adapter, the header and the
 * activity title. A successful list result also stores the bundle and its ItemController and
 * passes the cover to the host activity. It then starts billing loader 1, whose callbacks read
 * those stored fields to request and fill in prices. requestItem later fetches that same loader by
 * id to run a purchase. While the fragment is resumed, notifications about this bundle are
 * suppressed.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.ItemController;
import com.cyrelor.base.ObserverBase;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.notifications.NotificationScheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class BundleFragment extends ItemListFragment implements ItemController.ItemLoader {

    private static final String TAG = BundleFragment.class.getSimpleName();

    /**
     * Bundle id from the "extra_id" key; it stays null until onActivityCreated reads it, and
     * onResume skips suppression while it is null.
     */
    private String itemId;

    private String itemType;

    private BookListAdapter adapter;

    private BundleCallbacks listener;

    private BundleItemHeaderView headerView;

    /**
     * Set on each successful list result; the billing callbacks and requestItem dereference it, so
     * they depend on a list result having arrived first.
     */
    private ItemController purchaseHelper;

    private ItemBundle bundle;

    @Override
    public void onPause() {
        // Clears the notification suppression that onResume() sets for this item.
        super.onPause();
        NotificationScheduler.getInstance().resetSuppressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // No notification about new content in the item that is on screen
        if (itemId != null) {
            NotificationScheduler.getInstance().replaceSuppressed(getActivity(), itemId);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These are the same keys as the arguments in newInstance, so onActivityCreated() can read either bundle.
        outState.putString("extra_id", itemId);
        outState.putString("extra_type", itemType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state takes precedence over the original arguments; if neither exists, itemId and
        // itemType stay null and the loader is created with nulls.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        if (args != null) {
            itemId = args.getString("extra_id");
            itemType = args.getString("extra_type");
        }
        // Id 0 is the bundle list and id 1 is the billing loader. On a configuration change
        // initLoader returns the existing loader and redelivers its data instead of fetching
        // again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemReady() {
        // Reports that the bundle is already owned; the null positive listener means OK only
        // dismisses the dialog.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_Cyrelor_Dialog);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(themedContext);
        alertDialogBuilder
            .setTitle(R.string.bundle_owned_title)
            .setMessage(R.string.bundle_owned_message)
            .setPositiveButton(R.string.ok_label, null);
        alertDialogBuilder.create().show();
    }

    /**
     * The host activity must implement this, because onViewCreated casts getActivity() to it and a
     * host that does not implement it throws ClassCastException there.
     */
    public interface BundleCallbacks {
        public void onCoverLoaded(Map<String, String> cover);
    }

    public static BundleFragment newInstance(final String bundleId, final String bundleType) {
        BundleFragment f = new BundleFragment();
        Bundle args = new Bundle();
        args.putString("extra_id", bundleId);
        args.putString("extra_type", bundleType);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return super.inflateView(inflater, container, savedInstanceState, R.layout.fragment_browse);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        LayoutInflater actLayoutInflater = LayoutInflater.from(activity);
        // The host is cast here and is never cleared, so onLoadFinished can call it on every
        // delivery.
        listener = (BundleCallbacks) getActivity();
        headerView = (BundleItemHeaderView) actLayoutInflater.inflate(R.layout.fragment_bundle_item_header, null);
        // The header is added before setListAdapter below; older platform ListViews accept header
        // views only before an adapter is set.
        listView.addHeaderView(this.headerView);

        adapter = new BookListAdapter(activity,
                false, true,
                new BookListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(Item item, int positionInGroup, int groupIndex) {
                        openItem(item, positionInGroup, groupIndex);
                    }
                });
        setListAdapter(adapter);
        // The adapter is also the recycler listener, so it is told when a row view leaves the
        // screen.
        listView.setRecyclerListener(adapter);
    }

    @Override
    public Loader<BrowseResultFactory.CollectionResult> onCreateLoader(int id, final Bundle args) {
        // Loading is shown only when it is not already visible, so the fade-in does not restart on
        // each new loader.
        if (loadingView.getVisibility() != View.VISIBLE) {
            setViewState(ViewState.LOADING);
        }
        return new ItemListLoader(getActivity(), itemId, itemType);
    }

    @Override
    public void onLoadFinished(final Loader<BrowseResultFactory.CollectionResult> loader,
                               final BrowseResultFactory.CollectionResult data) {
        // Any orientation other than portrait, including undefined, selects the landscape rows.
        boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (data.error == null) {
            adapter.setItems(isPortrait ? data.portraitRows : data.landscapeRows);

            // A successful result from ItemListLoader must be a BundleResult, or this cast throws
            // ClassCastException.
            final BrowseResultFactory.BundleResult bundleResult = (BrowseResultFactory.BundleResult)data;
            purchaseHelper = bundleResult.itemController;
            purchaseHelper.setListener(this);

            bundle = bundleResult.bundle;
            headerView.bind(bundle, bundleResult.itemController);

            // The bundle's cover map goes to the host, which blurs it into the background.
            listener.onCoverLoaded(bundle.cover);

            // This runs only after bundle and purchaseHelper are assigned, because the billing
            // loader's callbacks read both.
            loadIabData();

            Activity activity = getActivity();
            if (activity == null) {
                setViewState(ViewState.ERROR);
                return;
            }
            // A null bundle gives a null title to StylingManager rather than throwing.
            Item item = bundleResult.bundle;
            activity.setTitle(StylingManager.styleRegular(item != null ? item.name : null));
            // Emptiness is judged from portraitRows even in landscape, and a null list counts as
            // empty: null rows give a size of 0, which shows EMPTY_LIST.
            int size = 0;
            if (data.portraitRows != null) {
                size = data.portraitRows.size();
            }

            if (size == 0) {
                setViewState(ViewState.EMPTY_LIST);
            } else {
                setViewState(ViewState.LIST);
            }
        } else {
            setViewState(ViewState.ERROR);
        }
    }

    @Override
    public void onLoaderReset(final Loader<BrowseResultFactory.CollectionResult> loader) {
        // The adapter drops its rows so that it holds nothing from the reset loader's data.
        adapter.setItems(null);
    }

    private void loadIabData() {
        // initLoader reuses an already created loader with the same id
        final LoaderManager mgr = getLoaderManager();
        if (mgr == null) {
            return;
        }
        mgr.initLoader(1, null,
                new LoaderManager.LoaderCallbacks<BillingManager.SkuResult>() {
                    @Override
                    public Loader<BillingManager.SkuResult> onCreateLoader(final int id, final Bundle args) {
                        Log.v(TAG, "onCreateIabLoader: id = " + id);
                        // The map stays empty for unpaid or free bundles, or when normalizeSku
                        // returns null. Otherwise it maps the lower-cased entitlement id to the
                        // bundle's lower-cased SKUs, so skus "Pack_A" and "PACK_B" become
                        // {"pack_a", "pack_b"}.
                        HashMap<String, HashSet<String>> entitlementIds = new HashMap<>();
                        if (bundle.paid && !bundle.isFree()) {
                            final String entitlementId = BillingManager.normalizeSku(bundle.id, bundle.skus);
                            if (entitlementId != null) {
                                HashSet<String> validSkus = new HashSet<>();
                                for (String sku : bundle.skus) {
                                    validSkus.add(sku.toLowerCase(Locale.US));
                                }
                                entitlementIds.put(entitlementId.toLowerCase(Locale.US), validSkus);
                            }
                        }
                        return new BillingManager(getActivity(), entitlementIds);
                    }

                    @Override
                    public void onLoadFinished(final Loader<BillingManager.SkuResult> loader,
                                                final BillingManager.SkuResult data) {
                        Log.v(TAG, "onIabLoadFinished: id=" + itemId);

                        // On a billing error the controller's price data is cleared and a long
                        // toast is shown.
                        if (data.error != null) {
                            purchaseHelper.clear();
                            Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
                        } else {
                            // otherwise, update prices
                            for (String sku : purchaseHelper.itemBundle.skus) {
                                // Lower-casing with Locale.US matches the keys built in
                                // onCreateLoader on any device locale. SKUs that are missing from
                                // skuInfos keep whatever the controller already held.
                                final String lowerCase = sku.toLowerCase(Locale.US);
                                if (data.skuInfos != null && data.skuInfos.containsKey(lowerCase)) {
                                    purchaseHelper.put(lowerCase, data.skuInfos.get(lowerCase));
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoaderReset(final Loader<BillingManager.SkuResult> loader) {
                        Log.d(TAG, "onIabLoaderReset: id=" + itemId);
                    }
                }
        );
    }

    @Override
    public void requestItem(final ItemController itemController, final ObserverBase.ItemCallback itemCallback) {
        // The purchase is for the bundle held by purchaseHelper, not the itemController passed in.
        // If billing loader 1 does not exist yet, the callback is finished at once and nothing is
        // bought.
        final Item work = purchaseHelper.itemBundle;
        Log.d(TAG, "onPurchase: work.id=" + work.id);
        BillingManager billingManager = (BillingManager) LoaderManager.getInstance(this).<BillingManager.SkuResult>getLoader(1);
        if (billingManager == null) {
            itemCallback.onDone();
            return;
        }
        billingManager.purchase(getActivity(), work.id, work.skus, itemCallback, work.isFree());
    }
}
