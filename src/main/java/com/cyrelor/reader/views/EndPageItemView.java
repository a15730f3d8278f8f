/*
 * Shows one work on an end page: its cover, its names and a progress-aware read button driven by a
 * WorkDownloadTask. bind attaches this view as an Observer of the task, and each notification
 * re-binds the button to the task's state. A tap on read either starts a purchase, opens the
 * reader (after an update prompt if one is available) or cancels a running download, depending on
 * the task's download status. A tap on the cover opens a screen chosen by the work's type. Screens
 * are started through the IntentLauncher passed to bind, and unbind detaches the observer.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.ObserverBase;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.DrawerActivity;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.WorkActivity;
import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class EndPageItemView extends LinearLayout implements Observer {

	/**
	 * Lets the host decide how intents are started; both click handlers go through it.
	 */
	public interface IntentLauncher {
		void launch(Intent intent);
	}

	private WorkDownloadTask workItem;

	private FrameLayout frame;
	private ImageView coverView;
	private TextView nameView;
	private TextView subNameView;
	private WorkProgressButton readButton;
	private Context context;
	private IntentLauncher launcher;

	public EndPageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void update(Observable observable, Object data) {
		readButton.bind(workItem);
	}

	/**
	 * Views, click listeners, setController and the nextVisible check are only applied on the
	 * first bind, when frame is still null; later binds reuse them.
	 */
	public void bind(WorkDownloadTask workItem, Work work, boolean nextVisible, IntentLauncher launcher) {
		this.workItem = workItem;
		this.launcher = launcher;
		if (frame == null) {
			frame = findViewById(R.id.end_page_frame);
			coverView = findViewById(R.id.end_page_cover);
			coverView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCoverClicked();
				}
			});
			nameView = findViewById(R.id.end_page_name);
			subNameView = findViewById(R.id.end_page_sub_name);
			readButton = findViewById(R.id.end_page_read);
			readButton.setController(workItem);

			readButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onReadClicked();
				}
			});

			if (!nextVisible) {
				readButton.setVisibility(GONE);
			}
		}

		Map<String, String> cover = work.cover;

		// cover image with fixed aspect
		if (cover != null) {
			// Requests the cover at a 0.75 aspect for the cover view's current measured width.
			String url = CoverUrlBuilder.buildUrl(cover, 0.75, coverView.getMeasuredWidth());
			Picasso.with(getContext()).load(url).into(coverView);
		}

		if (work.name != null && !work.name.isEmpty()) {
			nameView.setText(work.name);
		}

		// When the work has no sub-name, the sub-name line repeats the name instead.
		if (work.subName != null && !work.subName.isEmpty()) {
			subNameView.setText(work.subName);
		} else {
			subNameView.setText(work.name);
		}

		// Registers for task changes, then calls update once so the button matches the task's
		// state immediately.
		workItem.addObserver(this);
		update(workItem, null);
	}

	/**
	 * The button is disabled first. With no download status the task starts a purchase; with a
	 * complete download it opens the reader or first shows the update dialog; otherwise a download
	 * is running and gets cancelled. In the update-dialog path only onRead and onDismiss enable
	 * the button again.
	 */
	public void onReadClicked() {
		readButton.setEnabled(false);
		WorkDownloadTask task = workItem;
		AssetSource.DownloadStatus download = task.download;
		final Context context = getContext();

		if (download == null) {
			task.startPurchase();
			AnalyticsManager.getInstance().trackEndPageDownload(workItem.work.id);
		} else if (download.isComplete()) {

			if (task.updateAvailable) {
				task.showUpdateDialog(context, new ObserverBase.LoadCallback() {

					@Override
					public void onUpdate() {
						Log.i("EndPageItemView", "startingDownload");
						AnalyticsManager.getInstance().trackEndPageUpdateDo(workItem.work.id);
					}

					@Override
					public void onRead() {
						Work work = workItem.work;
						Intent intent = ReaderActivity.createIntent(context, work.id, work.rightToLeft);
						launcher.launch(intent);
						AnalyticsManager.getInstance().trackEndPageUpdateRead(workItem.work.id);
						readButton.setEnabled(true);
					}

					@Override
					public void onDismiss() {
						readButton.setEnabled(true);
					}
				});

				AnalyticsManager.getInstance().trackEndPageUpdatePrompt(workItem.work.id);
			} else {
				Work work = task.work;
				Intent intent = ReaderActivity.createIntent(context, work.id, work.rightToLeft);
				launcher.launch(intent);
				AnalyticsManager.getInstance().trackEndPageRead(workItem.work.id);
			}
		} else {
			workItem.cancelDownload();
			AnalyticsManager.getInstance().trackEndPageCancel(workItem.work.id);
		}
	}

	/**
	 * Stops observing the task; safe to call twice because workItem is nulled after the first
	 * call.
	 */
	public void unbind() {
		if (workItem != null) {
			workItem.deleteObserver(this);
			workItem = null;
		}
	}

	public void onCoverClicked() {
		Intent intent = null;
		// For "bio" the intent stays null, so nothing is launched or tracked. Any type other than
		// work, series or bio opens the drawer screen with the work's id and type.
		switch (workItem.work.type) {
			case "work":
				intent = WorkActivity.createIntent(context, workItem.work.id);
				break;
			case "series":
				intent = SeriesActivity.createIntent(context, workItem.work.id);
				break;
			case "bio":
				break;

			case "category":
			case "collection":
			default:
				intent = DrawerActivity.createIntentWithExtras(context, workItem.work.id, workItem.work.type, "", 0, false);
				break;
		}

		if (intent != null) {
			launcher.launch(intent);

			// Only collection and category opens are tracked, and the work id is passed as both
			// arguments.
			switch (workItem.work.type) {
				case "collection":
					AnalyticsManager ga = AnalyticsManager.getInstance();
					ga.trackCollectionEndPageItemClick(workItem.work.id, workItem.work.id);
					break;
				case "category":
					ga = AnalyticsManager.getInstance();
					ga.trackCategoryEndPageItemClick(workItem.work.id, workItem.work.id);
					break;
			}
		}
	}
}
