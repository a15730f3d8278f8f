/*
 * Sets a progress button's label, enabled state and progress from a WorkDownloadTask. With no
 * download, it picks a purchase, restore, download, price or availability label from the work and
 * billing state. With a download, it shows the progress and Read, Cancel or Resume. All updates
 * run on the UI thread of the hosting Activity.
 */
package com.cyrelor.base.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.cyrelor.base.Application;
import com.cyrelor.base.ObserverBase;
import com.cyrelor.base.StringRes;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.SubscriptionStore;

public class WorkProgressButton extends ProgressButton {

	private WorkDownloadTask controller;

	public WorkProgressButton (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setController (WorkDownloadTask controller) {
		this.controller = controller;
	}

	public WorkDownloadTask getController () {
		return this.controller;
	}

	public void bind (ObserverBase t) {
		// bind accepts any ObserverBase but casts it to WorkDownloadTask, and the context must be
		// an Activity; otherwise a ClassCastException is thrown.
		final WorkDownloadTask task = (WorkDownloadTask) t;
		final Context context = this.getContext();
		((Activity)context).runOnUiThread(new Runnable () {
			@Override
			public void run () {
				AssetSource.DownloadStatus status = task.download;
				if (status == null) {
					// update download button if no download exists
					Work work = task.work;
					if (work.availability() == Work.Availability.AVAILABLE) {
						if (work.paid) {
							// For paid works, the branch order decides the label. An active
							// subscription or an owned purchase wins first. Then free works offer
							// download, and a missing purchase lookup shows loading. After that, a
							// dirty task shows a billing error and a purchase whose fromCache flag
							// is false shows loading. Only then is the price offered.
							BillingManager.SkuInfo purchase = task.findOwnedPurchase();
							SubscriptionStore subscriptions = ((Application) Application.getContext()).getSubscriptions();
							if (Application.properties.isSubscriptionsEnabled() && subscriptions != null && subscriptions.isSubscribed()) {
								// with an active subscription, show restore instead of a purchase button
								WorkProgressButton.this.setText(StringRes.restore);
								WorkProgressButton.this.setEnabled(true);
							} else if (purchase != null && purchase.hasPurchase()) {
								WorkProgressButton.this.setText(StringRes.restore);
								WorkProgressButton.this.setEnabled(true);
							} else if (work.isFree()) {
								WorkProgressButton.this.setText(StringRes.download);
								WorkProgressButton.this.setEnabled(true);
							} else if (purchase == null) {
								WorkProgressButton.this.setText(StringRes.loading);
								WorkProgressButton.this.setEnabled(false);
							} else if (task.dirty) {
								WorkProgressButton.this.setText(StringRes.iab_error);
								WorkProgressButton.this.setEnabled(false);
							} else if (!purchase.fromCache.get()){
								WorkProgressButton.this.setText(StringRes.loading);
								WorkProgressButton.this.setEnabled(false);
							} else {
								// show the formatted price if product details are available
								if (purchase.productDetails != null) {
									WorkProgressButton.this.setText(purchase.productDetails.getPrice());
									WorkProgressButton.this.setEnabled(true);
								} else {
									WorkProgressButton.this.setText(StringRes.unavailable);
									WorkProgressButton.this.setEnabled(false);
								}
							}
						} else {
							// A free pre-release work shows its release text but stays enabled.
							if (work.preRelease()) {
								WorkProgressButton.this.setText(work.getRelease());
								WorkProgressButton.this.setEnabled(true);
							} else {
								WorkProgressButton.this.setText(StringRes.download);
								WorkProgressButton.this.setEnabled(true);
							}
						}
					} else {
						// An unavailable work is always disabled, labelled with the release text
						// if it is pre-release.
						if (work.preRelease()) {
							WorkProgressButton.this.setText(work.getRelease());
							WorkProgressButton.this.setEnabled(false);
						} else {
							WorkProgressButton.this.setText(StringRes.unavailable);
							WorkProgressButton.this.setEnabled(false);
						}
					}
					// With no download, progress is set to 1, the same value a completed download
					// gets.
					WorkProgressButton.this.setProgress(1);
					return;
				}
				if (status.getState() != null) {
					switch (status.getState()) {
						case INITIAL:
						case STARTED:
						case WORK:
						case SCRIPT:
						case PAGES:
						case ASSETS:
							// In every active state the button stays enabled; it reads Read once
							// the partial download is readable and Cancel until then.
							WorkProgressButton.this.setText(status.isReadable() ? StringRes.read : StringRes.cancel);
							WorkProgressButton.this.setProgress(status.getProgress());
							WorkProgressButton.this.setEnabled(true);
							break;
						case COMPLETE:
							// A last read position turns Read into Resume once the download is
							// complete.
							WorkProgressButton.this.setText(task.lastRead != null ? StringRes.resume : StringRes.read);
							WorkProgressButton.this.setProgress(1);
							WorkProgressButton.this.setEnabled(true);
							break;
						// Other states change nothing, and neither does a null state, which the
						// check above skips.
						default:
							break;
					}
				}
			}
		});
	}

}
