/*
 * Shows the end page of a finished work as a panel that slides in from the right, either showing
 * the next work or a list of related works. Each shown work gets a WorkDownloadTask paired with an
 * EndPageItemView at the same index of itemRenderers and itemViews, and this fragment listens to
 * all of them for download and purchase events. Tapping the panel toggles between the two states,
 * and setStateDelayed moves the panel by setting its horizontal translation. When the next work is
 * paid, a billing loader with id 1 loads its sku details, and requestPurchase later looks up that
 * same loader to buy.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.ObserverBase.ItemCallback;
import com.cyrelor.base.views.VerticalTextView;
import com.cyrelor.reader.views.EndPageItemView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;

public class EndPageFragment extends Fragment
		implements WorkDownloadTask.WorkDownloadListener, EndPageItemView.IntentLauncher {

	public static final String		WORK_ARG = "work";
	public static final String		STATE_ARG = "state";

	/**
	 * Panel positions: hidden past the right edge, peeking by getArrowOffset pixels, or fully slid
	 * in.
	 */
	public static final int		STATE_GONE = 0;
	public static final int		STATE_NEXT_SHOWN = 1;
	public static final int		STATE_RELATED_SHOWN = 2;

	public LinearLayout		endPageLayout;
	private ImageView	arrowView;
	private VerticalTextView	titleView;

	private Handler		handler;
	private Work		work;
	/**
	 * Parallel to itemViews: the renderer at index i drives the view at index i, which onResume
	 * relies on.
	 */
	private LinkedList<WorkDownloadTask> itemRenderers;
	private LinkedList<EndPageItemView>	itemViews;
	/**
	 * Written inside the runnable posted by setStateDelayed, so it changes only when that runnable
	 * runs, not when setState is called.
	 */
	private int			state = STATE_GONE;
	/**
	 * True only if, when the latest download started, it was the only one pending; onWorkReady
	 * opens the reader only in that case.
	 */
	private boolean		soleDownload = false;
	private int			pendingDownloads = 0;

	/**
	 * Creates the billing loader for the skus of the next work.
	 */
	private Loader<BillingManager.SkuResult> createIabLoader(int id, Bundle args) {
		// Only an entry for a paid, non-free next work with a normalizable sku goes into the map;
		// otherwise the BillingManager gets an empty map.
		Log.v("EndPageFragment", "onCreateIabLoader: work.nextWork.id =" + work.nextWork.id);

		HashMap<String, HashSet<String>>	iabSkus = new HashMap<>();

		final Item item = work.nextWork;
		if (item.paid && !item.isFree()) {
			String normalizedSku = BillingManager.normalizeSku(item.id, item.skus);

			if(null != normalizedSku) {
				iabSkus.put(normalizedSku, new HashSet<>(item.skus));
			}
		}

		return new BillingManager(getActivity(), iabSkus);
	}

	public static EndPageFragment newInstance(Work work) {
		EndPageFragment fragment = new EndPageFragment();

		Bundle args = new Bundle();
		args.putParcelable(WORK_ARG, work);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Toggles between the next work and related works states.
	 */
	private void toggleState() {
		// Only flips between the two visible states; in STATE_GONE a tap does nothing.
		if (state == STATE_RELATED_SHOWN) {
			setState(STATE_NEXT_SHOWN, true);
			if (work != null) {
				AnalyticsManager.getInstance().
						trackEndPageViewShowTab(work.id);
			}
		} else if (state == STATE_NEXT_SHOWN) {
			setState(STATE_RELATED_SHOWN, true);
			if (work != null) {
				AnalyticsManager.getInstance().
						trackEndPageViewShow(work.id);
			}
		}
	}

	/**
	 * Clears the end page and item renderers.
	 */
	private void resetItems() {
		// Each view is unbound and each renderer detached before both lists are dropped, so a
		// later addItem starts from fresh lists.
		endPageLayout.removeAllViews();
		if (itemViews != null) {
			for (EndPageItemView view : itemViews) {
				view.unbind();
			}
			itemViews = null;
		}
		if (itemRenderers != null) {
			for (WorkDownloadTask renderer : itemRenderers) {
				renderer.detachListener();
			}
		}
		itemRenderers = null;
		work = null;
		state = STATE_GONE;
	}

	/**
	 * Shows the next work item
	 */
	private void showNextWork() {
		titleView.setText(R.string.end_page_title_next);
		// Adds the next work unless exactly one item view already exists, so calling this again on
		// the same view does not duplicate it.
		if (itemViews == null || itemViews.size() != 1) {
			addItem(work.nextWork, true);
		}
	}

	/**
	 * Shows the related work items
	 */
	private void showRelatedWorks() {
		titleView.setText(R.string.end_page_title_related);
		endPageLayout.setVisibility(View.VISIBLE);
		// Related works are added only when no item views exist yet.
		if (itemViews == null || itemViews.size() == 0) {
			for (Work related : work.related) {
				addItem(related, false);
			}
		}
	}

	private void loadIabSkus() {
		// Loader id 1 is the id that requestPurchase passes to getLoader to find this
		// BillingManager.
		LoaderManager.getInstance(this).initLoader(1, null, new LoaderManager.LoaderCallbacks<BillingManager.SkuResult>() {
			@Override
			public Loader<BillingManager.SkuResult> onCreateLoader(int id, Bundle args) {
				return createIabLoader(id, args);
			}

			@Override
			public void onLoadFinished(Loader<BillingManager.SkuResult> loader, BillingManager.SkuResult data) {
				onIabLoaded(Objects.requireNonNull(loader), data);
			}

			@Override
			public void onLoaderReset(Loader<BillingManager.SkuResult> loader) {
				onIabReset(loader);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// resetItems also clears work and state, so onSaveInstanceState must restore these from
		// the saved bundle, not from the fields.
		if (itemRenderers != null) {
			resetItems();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reflect any changes to the last read positions on reload
		if (itemRenderers != null) {
			for (int i = 0; i < itemRenderers.size(); i++) {
				WorkDownloadTask r = itemRenderers.get(i);
				r.loadLastRead();
				// Uses the same index as the renderer because the two lists are filled together in
				// addItem.
				EndPageItemView itemView = itemViews.get(i);
				itemView.update(r, null);
			}

			if (state == STATE_RELATED_SHOWN || state == STATE_NEXT_SHOWN) {
				// Neither call has run yet when the argument is read, so the second call gets the
				// old state. The panel is hidden at once and slides back into that state one
				// second later.
				setState(STATE_GONE, false);
				setStateDelayed(state, true, 1000L);
			} else {
				setState(state, false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(WORK_ARG, work);
		outState.putInt(STATE_ARG, state);
	}

	public int getState() {
		return state;
	}

	/**
	 * @return The width of the end page left visible when the next work is shown
	 */
	public int getArrowOffset() {
		if (itemViews == null) {
			// Without item views, a fixed 30 pixels stands in for the item padding. For example,
			// an arrow 48 wide and layout padding 16 give 30 + 48 + 16 = 94 pixels left visible.
			return 30 + arrowView.getWidth() + endPageLayout.getPaddingLeft();
		}
		EndPageItemView item = itemViews.get(0);
		return item.getPaddingLeft() + arrowView.getWidth() + endPageLayout.getPaddingLeft();
	}

	/**
	 * Changes the arrow button to point down
	 */
	public void pointArrowDown() {
		arrowView.setRotation(90);
	}

	/**
	 * Changes the arrow button to point up
	 */
	public void pointArrowUp() {
		arrowView.setRotation(270);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_end_page, container, false);
		endPageLayout = (LinearLayout)view.findViewById(R.id.end_page);
		endPageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleState();
			}
		});
		arrowView = (ImageView)view.findViewById(R.id.end_page_arrow);
		titleView = (VerticalTextView)view.findViewById(R.id.end_page_title);

		handler = new Handler();

		// Fresh arguments carry no STATE_ARG, so getInt gives 0, which is STATE_GONE until the
		// check below replaces it.
		Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
		if (bundle != null) {
			work = bundle.getParcelable(WORK_ARG);
			state = bundle.getInt(STATE_ARG);
		}

		if (work.hasNextWork()) {
			showNextWork();

			// Skus are loaded only for a paid next work; otherwise no loader with id 1 exists and
			// requestPurchase completes the callback at once.
			if (work.nextWork.paid) {
				loadIabSkus();
			}
		} else if (work.hasRelatedWork()) {
			showRelatedWorks();
		}

		// A new page starts in STATE_NEXT_SHOWN; a restored one keeps the state it saved.
		if (savedInstanceState == null) {
			state = STATE_NEXT_SHOWN;
		}

		return view;
	}

	@Override
	public void onWorkReady(Work work) {
		Log.i("EndPageFragment", "onReady");
		// pendingDownloads can go down here, but soleDownload is recomputed only in
		// onDownloadStarted. For example, after two starts (2 pending, false) and one finish (1
		// pending), it is still false.
		pendingDownloads--;

		final FragmentActivity activity = getActivity();
		if (!soleDownload || activity == null) {
			return;
		}

		// Opens the reader only when the content store has a status for this work.
		if (WorkContentStore.getInstance().getStatus(work.id) != null) {
			Intent i = ReaderActivity.createIntent(activity, work.id, work.rightToLeft);
			launch(i);
		}
	}

	@Override
	public void launch(final Intent intent) {
		if (intent != null) {
			// The host activity is finished after starting the new one, so the reader that showed
			// this end page closes.
			startActivity(intent);
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		}
	}

	private void addItem(Work work, boolean isNextWork) {
		if (itemRenderers == null) {
			itemRenderers = new LinkedList<>();
		}
		if (itemViews == null) {
			itemViews = new LinkedList<>();
		}

		// Every item shares the fragment's handler and gets index 0.
		WorkDownloadTask renderer = new WorkDownloadTask(getActivity(), handler, 0, work);
		renderer.setListener(this);
		itemRenderers.add(renderer);

		EndPageItemView view = (EndPageItemView)LayoutInflater.from(getActivity())
				.inflate(R.layout.view_end_page_item, endPageLayout, false);
		view.bind(renderer, work, isNextWork, this);

		itemViews.add(view);
		endPageLayout.addView(view);
	}


	private void onIabLoaded(Loader<BillingManager.SkuResult> loader, BillingManager.SkuResult data) {
		Log.v("EndPageFragment", "onIabLoadFinished: work.nextWork.id =" + work.nextWork.id);
		if (data.error == null) {
			for (WorkDownloadTask r : itemRenderers) {
				for (String sku : r.work.skus) {
					// Skus are lowercased with the US locale before the lookup in skuInfos, so the
					// case of the work's skus does not affect the match.
					sku = sku.toLowerCase(Locale.US);

					if (data.skuInfos.containsKey(sku)) {

						r.addPurchase(sku, data.skuInfos.get(sku));
					}
				}
			}
		} else {
			// On a billing error, every renderer loses any purchases it was given.
			for (WorkDownloadTask r : itemRenderers) {
				r.clearPurchases();
				Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void onIabReset(Loader<BillingManager.SkuResult> loader) {
	}

	@Override
	public void onDownloadStarted(String workId) {
		Log.i("EndPageFragment", "onDownload");
		pendingDownloads++;
		// The first start gives 1 pending and true; a second start before that one finishes gives
		// 2 and false.
		soleDownload = pendingDownloads <= 1;
	}

	@Override
	public void requestPurchase(WorkDownloadTask renderer, ItemCallback callback) {
		final LoaderManager lm = LoaderManager.getInstance(this);
		final Item work = renderer.work;
		Log.i("EndPageFragment", "onPurchase: work.id = " + work.id);
		BillingManager iabLoader = (BillingManager) lm.<BillingManager.SkuResult>getLoader(1);
		// No loader with id 1 exists when the next work was not paid, and the purchase request
		// then finishes at once without buying.
		if(null == iabLoader) {
			callback.onDone();
		} else {
			iabLoader.purchase(getActivity(), work.id, work.skus, callback, work.isFree());
		}
	}

	@Override
	public void onPurchaseRequired(Work work, int status) {
		if (!isAdded()) {
			return;
		}

		final Context context = getActivity();
		if (context != null) {
			// The dialog message formats the status code into the subscription error text; the
			// positive button opens DrawerActivity at the my-books entry with start tab extra 2.
			final ContextThemeWrapper ctx = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
			androidx.appcompat.app.AlertDialog.Builder subBuilder =
					new androidx.appcompat.app.AlertDialog.Builder(ctx);
			subBuilder.setTitle(context.getString(
					R.string.error_download, work.name));
			subBuilder.setMessage(context.getString(
					R.string.error_subscription, status));
			subBuilder.setPositiveButton(context.getString(R.string.remove_button_label),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = DrawerActivity.createIntentWithExtras(context,
									null,
									null,
									getString(R.string.drawer_my_books),
									12,
									true);
							intent.putExtra("extra_start_tab", 2);
							context.startActivity(intent);
						}
					});
			subBuilder.setNegativeButton(context.getString(R.string.dismiss_button_label),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			subBuilder.create().show();
		}
	}

	@Override
	public void onPurchaseCancelled(final Work work) {
		// Posted to the main looper so the dialog is built on the UI thread whichever thread
		// reports the cancel.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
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

	/**
	 * Reveals the end page view with a translation
	 * @param newState One of
	 * {@link #STATE_GONE} {@link #STATE_NEXT_SHOWN} or {@link #STATE_RELATED_SHOWN}
	 * @param animate Animates the state change if true
	 */
	public void setState(int newState, boolean animate) {
		setStateDelayed(newState, animate, 0L);
	}

	/**
	 * Reveals the end page view with a translation after a delay
	 * @param newState One of
	 * {@link #STATE_GONE} {@link #STATE_NEXT_SHOWN} or {@link #STATE_RELATED_SHOWN}
	 * @param animate Animates the state change if true
	 */
	public void setStateDelayed(final int newState, final boolean animate, long delay) {
		// A call made before onCreateView or after the view is destroyed is ignored, so state
		// stays unchanged.
		if (endPageLayout == null) {
			return;
		}

		final View contentView = getView();
		if (contentView == null) {
			return;
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The offset is measured when the runnable runs, so the content view has a width
				// by then. For example, a width of 1080 and an arrow offset of 94 put the panel at
				// 986 in STATE_NEXT_SHOWN and at 1080 (hidden) in STATE_GONE.
				int offset = contentView.getWidth();
				int arrowOffset = getArrowOffset();

				int visibility = View.VISIBLE;

				state = newState;
				switch (newState) {
					case STATE_GONE:
						pointArrowDown();
						visibility = View.INVISIBLE;
						break;
					case STATE_RELATED_SHOWN:
						pointArrowUp();
						offset = 0;
						break;
					case STATE_NEXT_SHOWN:
						offset -= arrowOffset;
						pointArrowDown();
						break;
					// An unknown state shows the panel fully, like STATE_RELATED_SHOWN, but
					// without changing the arrow.
					default:
						offset = 0;
						break;
				}

				if (animate) {
					endPageLayout.animate().setDuration(200L).translationX(offset);
				} else {
					endPageLayout.setTranslationX(offset);
				}
				endPageLayout.setVisibility(visibility);
			}
		}, delay);
	}
}
