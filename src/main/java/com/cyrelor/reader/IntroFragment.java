/*
 * Shows a work's intro page on top of PlayerFragment, using the shared WorkContentStore as its
 * asset source. A ScriptLoader with loader id 0 loads the script, and the base class's
 * onScriptLoaded receives it. The skip button and any attempt to advance call goNext, which shows
 * the menu and tells the host activity through DismissListener. Sharing builds a text intent once,
 * then on click attaches the work's cover copied into the public Pictures folder.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.PlayerFragment;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.content.ContentState;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.billing.ScriptLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntroFragment extends PlayerFragment {

	public interface DismissListener {
		void onDismiss();
	}

	private Intent					shareIntent;
	private DismissListener			dismissListener = null;

	public static IntroFragment newInstance(String workId) {
		IntroFragment fragment = new IntroFragment();
		Bundle args = new Bundle();
		args.putString("workId", workId);
		fragment.setArguments(args);
		return fragment;
	}

	private void goNext() {
		showMenu();
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}

	@Override
	protected Intent buildShareIntent() {
		// Built at most once while attached to an activity. Later calls return the stored field as
		// it is.
		if (shareIntent == null && getActivity() != null) {
			String appName = Application.properties.getProperty("APP_NAME");
			// Without an APP_NAME property, a fixed default name fills the subject and text
			// templates.
			if (appName == null) {
				appName = "Panelworks";
			}
			Resources resources = getResources();
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					String.format(resources.getString(R.string.share_intro_subject), appName));
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					String.format(resources.getString(R.string.share_intro_text), appName));
		}

		return shareIntent;
	}

	@Override
	protected void onShareClicked() {
		if (shareIntent != null) {
			// The same file name is used for every work, so each share overwrites the previous
			// copy.
			File publicImageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Panelworks.jpg");
			InputStream is = null;
			OutputStream os = null;
			try {
				is = ((WorkContentStore) assetSource).openCoverStream(workId);
				os = new FileOutputStream(publicImageFile);
				byte[] buffer = new byte[4096];
				int count = 0;
				// Copies the cover in 4096-byte chunks until read returns -1 at end of stream.
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(publicImageFile));
			} catch (IOException e) {
				Log.e("IntroFragment", "share image copy failed", e);
				// If the cover cannot be copied, the share falls back to plain text without the
				// image.
				shareIntent.setType("text/plain");
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ee) {}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException ee) {}
				}
			}
		}
		Resources resources = getResources();
		// The field now holds the chooser itself, so later buildShareIntent calls return this
		// chooser instead of the plain send intent.
		shareIntent = Intent.createChooser(shareIntent, resources.getString(R.string.share_intro_choose_title));
		super.onShareClicked();
		AnalyticsManager.getInstance().trackReadingShareStarted(workId, pageId, null);
	}

	@Override
	protected boolean canAdvance() {
		// Advancing past the intro always dismisses it and is never refused.
		goNext();
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Activity host = getActivity();
		// The host activity must implement DismissListener; any other host makes this cast throw
		// ClassCastException.
		dismissListener = (DismissListener)host;

		LoaderManager lm = LoaderManager.getInstance(this);
		final WorkContentStore source = WorkContentStore.getInstance();
		lm.initLoader(0, null, new LoaderManager.LoaderCallbacks<ContentState>() {
			@Override
			public Loader<ContentState> onCreateLoader(int id, Bundle args) {
				return new ScriptLoader(host, workId, source);
			}

			@Override
			public void onLoadFinished(Loader<ContentState> loader, ContentState data) {
				onScriptLoaded(data);
			}

			@Override
			public void onLoaderReset(Loader<ContentState> loader) {
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be set before setupViews and before onShareClicked casts it to WorkContentStore.
		assetSource = WorkContentStore.getInstance();

		View view = inflater.inflate(R.layout.fragment_intro, container, false);

		Button btn = (Button)view.findViewById(R.id.skip);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNext();
			}
		});

		setupViews(view, null);
		
		view.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the page goes to the base class's onTap, which decides whether it
				// is consumed.
				return onTap(v, event);
			}
		});

		showHint();

		return view;
	}
}
