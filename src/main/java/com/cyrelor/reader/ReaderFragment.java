/*
 * Extends the scrubber player to add a reader menu, a share intent, a first-run hint and end-page
 * handling. onCreateOptionsMenu captures the share action provider, and setWork builds the share
 * intent only once that provider exists. A work set before the menu is created therefore yields no
 * intent until setWork runs again. The host supplies ReaderCallbacks through setCallbacks.
 * onPageLoaded then adds or schedules the end page, canAdvance moves it to the related state and
 * onTap returns it to the next state, and each of these transitions is reported to analytics.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.ScrubberPlayerFragment;
import com.cyrelor.base.content.ViewState;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.models.Work;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Reader screen for one work. It builds the share intent once both the work and the share action
 * provider exist, and moves the end page between its states through
 * callbacks.getEndPageFragment().
 */
public final class ReaderFragment extends ScrubberPlayerFragment {
    /**
     * Created once in the constructor. It inflates and prepares the reader menus and handles any
     * item that onOptionsItemSelected does not handle itself.
     */
    private final MenuHelper menuHelper;
    /**
     * Filled in onCreateOptionsMenu from the share menu item and null before that. setWork builds
     * no share intent while it is null.
     */
    private androidx.appcompat.widget.ShareActionProvider shareActionProvider;

    /**
     * May be null. canAdvance and onTap check it, but onPageLoaded calls it directly once work is
     * non-null, so it must be set before a page loads with a work.
     */
    private ReaderCallbacks callbacks;
    /**
     * Found in onCreateView and toggled by the show-fps menu item.
     */
    private View fpsView;

    /**
     * Stays null until setWork runs with both a non-null work and a share action provider.
     */
    private Intent shareIntent = null;

    @Override
    protected Intent buildShareIntent() {
        // Returns whatever setWork last built, so it can be null or an intent from an earlier
        // work.
        return shareIntent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each change, for example portrait to landscape, is reported with the new orientation
        // value.
        AnalyticsManager.getInstance().trackOrientationSwitch(newConfig.orientation);
    }

    /**
     * Returns true only when this call moved an existing end page into STATE_RELATED_SHOWN. If the
     * end page is already in that state, or there is none, it returns false. Reads work.id, so work
     * must be non-null whenever an end page exists.
     */
    @Override
    protected boolean canAdvance() {
        boolean result = false;

        if (callbacks != null) {
            EndPageFragment endPageFragment = callbacks.getEndPageFragment();
            if (endPageFragment != null && endPageFragment.getState() != EndPageFragment.STATE_RELATED_SHOWN) {
                endPageFragment.setState(EndPageFragment.STATE_RELATED_SHOWN, true);
                result = true;

                AnalyticsManager.getInstance().trackEndPageNextShow(work.id);
            }
        }

        return result;
    }

    /**
     * Puts the two ids and the reading direction into the arguments bundle, which the framework
     * keeps when it recreates the fragment.
     */
    public static ReaderFragment newInstance(String workId, String pageId, boolean rightToLeft) {
        ReaderFragment fragment = new ReaderFragment();

        Bundle args = new Bundle();

        args.putString("workId", workId);
        args.putString("pageId", pageId);
        args.putBoolean("rightToLeft", rightToLeft);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The helper lives as long as the fragment, so the same instance serves every menu rebuild.
     */
    public ReaderFragment() {
        menuHelper = new MenuHelper();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The helper adjusts the items before the base class prepares the menu.
        menuHelper.prepareMenu(getActivity(), menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setWork(Work work) {
        // The base class stores the work first. A null work then leaves any earlier shareIntent in
        // place.
        super.setWork(work);

        if (work == null) {
            return;
        }

        // need work to prepare share intent...
        if (shareActionProvider == null) {
            return;
        }

        // The subject fills share_subject with the full name. The text fills share_text with the
        // full name and a link.
        Resources r = getResources();
        shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(r.getString(R.string.share_subject), work.fullName));

        // By default the link comes from the slug through share_href.
        String workHref = String.format(r.getString(R.string.share_href), work.slug);
        // a configured share URL replaces the work's own link
        if (Application.properties.hasShareUrl()) {
            String shareUrl = Application.properties.getShareUrl();
            // When hasShareUrl is true but the URL is null, the slug link is kept.
            if (shareUrl != null) {
                workHref = shareUrl;
            }
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(r.getString(R.string.share_text), work.fullName, workHref));
        // With this flag, the activity that handles the share is cleared from the task when the
        // task is reset.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        final Activity activity = getActivity();
        // shareIntent is already assigned with its extras at this point. Without an activity, no
        // type or listener is set and the provider never receives it, but buildShareIntent still
        // returns it.
        if (activity == null) {
            Log.w("ReaderFragment", "onWorkLoadFinished: no activity, aborting no sharing");
            return;
        }

        // A missing share.jpg asset means a text-only share.
        final File shareImage = WorkContentStore.getInstance().getAssetFile(workId, "share.jpg");
        if (shareImage == null) {
            shareIntent.setType("text/plain");

            // In text mode the listener only records analytics and returns true.
            shareActionProvider.setOnShareTargetSelectedListener(new androidx.appcompat.widget.ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(androidx.appcompat.widget.ShareActionProvider sap, Intent shareIntent) {
                    AnalyticsManager.getInstance().trackReadingShareStarted(workId, pageId, shareIntent);
                    return true;
                }
            });
        } else {
            // In image mode the intent points at a file in the public Pictures directory, named by
            // filling share_filename with work.name. The URI is set before that file exists.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File destFile = new File(dir, String.format(r.getString(R.string.share_filename), work.name));

            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(destFile));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/*");

            shareActionProvider.setOnShareTargetSelectedListener(new androidx.appcompat.widget.ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(androidx.appcompat.widget.ShareActionProvider sap, Intent shareIntent) {
                    boolean ok = true;

                    try {
                        // The asset is copied only when a share target is picked. If the copy
                        // fails, a toast is shown and the listener returns false instead of
                        // recording the share.
                        FileUtils.copyFile(shareImage, destFile);
                        AnalyticsManager.getInstance().trackReadingShareStarted(workId, pageId, shareIntent);
                    } catch (IOException ex) {
                        Log.e("ReaderFragment", "share image copy failed", ex);
                        Toast.makeText(activity, R.string.error_share, Toast.LENGTH_LONG).show();
                        ok = false;
                    }

                    return ok;
                }
            });
        }

        // Hands the finished intent to the provider, whose listener was set just above.
        shareActionProvider.setShareIntent(shareIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This can be null once the fragment is detached. Only the home case checks it.
        FragmentActivity activity = getActivity();
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (activity != null) {
                    activity.onBackPressed();
                }
                result = true;
                break;
            case R.id.action_show_fps:
                // Any state other than GONE counts as shown, so an INVISIBLE view is set to GONE,
                // and a GONE view becomes VISIBLE.
                fpsView.setVisibility(fpsView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                result = true;
                break;
            case R.id.action_show_page_info:
                // Shows the page id and the page name on two lines, formatted with Locale.US.
                Toast.makeText(activity, String.format(Locale.US, "%s\n%s", pageId, pageData.getPageName()),
                        Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
            default:
                // The menu helper gets the item first, and the base class handles it only when the
                // helper returns false.
                result = menuHelper.onMenuItemSelected(activity, item) || super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // Looks up the counter inside the view the base class inflated.
        fpsView = v.findViewById(R.id.fps);

        final Context ctx = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // The flag is written before the hint is shown, so the hint appears only on the first view
        // created while "seen_hint" is still false in the default preferences.
        boolean seenHint = prefs.getBoolean("seen_hint", false);
        if (!seenHint) {
            prefs.edit().putBoolean("seen_hint", true).apply();

            showHint();
        }

        return v;
    }

    @Override
    public boolean onTap(View v, MotionEvent event) {
        // A tap while the related works are shown sends the end page back to STATE_NEXT_SHOWN and
        // consumes the tap. Any other tap goes to the base class.
        if (callbacks != null) {
            EndPageFragment endPageFragment = callbacks.getEndPageFragment();

            if (endPageFragment != null && endPageFragment.getState() == EndPageFragment.STATE_RELATED_SHOWN) {
                endPageFragment.setState(EndPageFragment.STATE_NEXT_SHOWN, true);

                AnalyticsManager.getInstance().trackEndPageScreenDismiss(work.id);
                return true;
            }
        }

        return super.onTap(v, event);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the fragment is not attached, the menu stays empty and the provider keeps its old
        // value.
        if (!isAdded()) {
            return;
        }

        super.onCreateOptionsMenu(menu, inflater);

        final Activity activity = getActivity();
        // Both the reader menu and the debug menu are passed, and the helper decides how they are
        // used.
        menuHelper.inflateMenu(activity, menu, R.menu.reader, R.menu.reader_debug);

        // If the menu has no share item, shareActionProvider keeps its previous value.
        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (shareItem != null) {
            shareActionProvider = (androidx.appcompat.widget.ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        }
    }

    @Override
    protected void onPageLoaded(ViewState page) {
        super.onPageLoaded(page);

        // Without a work there is nothing to offer on the end page and no id to report, so nothing
        // is done.
        if (work == null) {
            Log.w("ReaderFragment", "can't display end page with null work");
            return;
        }

        final EndPageFragment endPageFragment = callbacks.getEndPageFragment();

        // On the current page, when a next or related work exists, the end page is added if none
        // exists yet. Otherwise STATE_NEXT_SHOWN is shown after 1000 ms. Any other page
        // resets an existing end page to STATE_GONE.
        if (isCurrentPage()) {
            if (work.hasNextWork() || work.hasRelatedWork()) {
                if (endPageFragment == null) {
                    callbacks.addEndPage(work);
                } else {
                    endPageFragment.setStateDelayed(EndPageFragment.STATE_NEXT_SHOWN, true, 1000L);
                }
            }
        } else if (endPageFragment != null) {
            endPageFragment.setState(EndPageFragment.STATE_GONE, true);
        }
    }

    /**
     * The host must call this for the end page to work.
     */
    public void setCallbacks(ReaderCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Implemented by the host, which creates the end page for a work and returns it. A null return
     * from getEndPageFragment is treated here as no end page.
     */
    public interface ReaderCallbacks {
        public void addEndPage(Work work);

        public EndPageFragment getEndPageFragment();
    }
}
