package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.cyrelor.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.base.loader.DialogDividerStyler;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.storage.VariantStore;

/**
 * Hosts the reader and its end page.
 */
public class ReaderActivity extends BaseActivity implements ReaderFragment.ReaderCallbacks {
    /**
     * Either fragment may be null. The reader is null until it is created and after destroy, and
     * the end page is null until addEndPage runs.
     */
    private ReaderFragment readerFragment = null;
    private EndPageFragment endPageFragment = null;

    @Override
    public EndPageFragment getEndPageFragment() {
        return endPageFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 42 goes to the end page only once it exists. Otherwise the result takes the
        // default path.
        if (requestCode == 42 && endPageFragment != null) {
            endPageFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changes are forwarded by hand to each fragment that exists.
        if (readerFragment != null) {
            readerFragment.onConfigurationChanged(newConfig);
        }

        if (endPageFragment != null) {
            endPageFragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reader);

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            // If we're being restored from a previous state, grab the fragment from
            // our layout.
            readerFragment = (ReaderFragment) fragmentManager.findFragmentById(R.id.reader);
            // On restore the fragment is looked up by container id rather than recreated, and its
            // callbacks are attached to this activity instance. There is none when the earlier
            // instance refused the work.
            if (readerFragment != null) {
                readerFragment.setCallbacks(this);
            }

            // The end page may be absent if addEndPage never ran before the state was saved.
            endPageFragment = (EndPageFragment)fragmentManager.findFragmentById(R.id.end_page);
        } else {
            // Otherwise, we're starting the activity for the first time so create a new
            // reader fragment and add it.
            final Intent intent = getIntent();
            final String workId = intent.getStringExtra("workId");
            final String pageId = intent.getStringExtra("pageId");
            final boolean rightToLeft = intent.getBooleanExtra("rightToLeft", false);

            // Notification selection is tracked before validation, so it is recorded even when the
            // work id is missing.
            AnalyticsManager.getInstance().trackNotificationSelected(intent, workId, "work");

            // Without a work id no reader is added, and the activity closes showing an error
            // toast.
            if (workId == null) {
                Log.w("ReaderActivity", "onCreate: null workId, aborting");
                Toast.makeText(this, R.string.error_page_load, Toast.LENGTH_LONG).show();
                AnalyticsManager.getInstance().trackReadingPageLoadFailed("no-work-id", null);
                finish();
                return;
            }

            // Only works that the reader store reports as finished get the reader. For any other
            // id, a non-cancelable dialog is shown whose button closes the activity.
            if (!ReaderStore.getInstance(this).isFinished(workId)) {
                Log.w("ReaderActivity", "onCreate: no permission to read workId=" + workId);
                final CharSequence title = getText(R.string.no_permission_title);
                final CharSequence message = getText(R.string.no_permission_message);
                final CharSequence button = getText(R.string.dialog_positive);
                final ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.Theme_Cyrelor_Dialog);
                final AlertDialog dialog = new AlertDialog.Builder(themedContext)
                        .setTitle(StylingManager.styleBold(title))
                        .setMessage(StylingManager.styleRegular(message))
                        .setPositiveButton(StylingManager.styleRegular(button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).setCancelable(false)
                        .create();
                dialog.show();
                // The divider color is applied after show(), once the dialog's views exist.
                DialogDividerStyler.applyDividerColor(themedContext, dialog);
                return;
            }

            // Create the reader fragment...
            readerFragment = ReaderFragment.newInstance(workId, pageId, rightToLeft);
            readerFragment.setCallbacks(this);

            // ... and add it to the layout.
            final androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.reader, readerFragment);
            transaction.commit();
        }

        // Route touch events on the whole screen to the reader fragment.
        findViewById(R.id.screen).setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false when there is no reader, so the touch is not consumed. This
                // listener is never installed when onCreate returned early.
                if (readerFragment != null) {
                    return readerFragment.onTap(v, event);
                }

                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Scheduling runs only under the comeBack variant and before the fragment reference is
        // cleared. A finish reminder takes precedence. The continue-series reminder is considered
        // only when no finish reminder is due and a next work exists.
        boolean comeBackExperiment = VariantStore.getInstance(this).isEnabled("comeBack");
        if (comeBackExperiment && readerFragment != null) {
            Work work = readerFragment.work;
            if (work != null) {
                ReaderStore store = ReaderStore.getInstance(this);
                if (store.shouldNotifyFinish(work.id, true)) {
                    NotificationScheduler.getInstance().scheduleFinishReminder(this, work);
                } else if (work.nextWork != null && store.shouldNotifyContinueSeries(work.id, work.nextWork.id, true)) {
                    NotificationScheduler.getInstance().scheduleContinue(this, work);
                }
            }
        }

        readerFragment = null;
        endPageFragment = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (readerFragment != null) {
            // The reader gets the key first, and default handling runs only when it declines.
            return readerFragment.onVolumeKeyPressed(keyCode, event) || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (readerFragment != null) {
            // Key-up events follow the same order, going first to the reader's handleKeyDown.
            return readerFragment.handleKeyDown(keyCode, event) || super.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Create an intent to launch the {@link ReaderActivity}
     *
     * @param context the context
     * @param workId the work id
     * @return the created intent
     */
    public static Intent createIntent(final Context context, final String workId, boolean rightToLeft) {
        return createIntent(context, workId, null, rightToLeft);
    }

    /**
     * Create an intent to launch the {@link ReaderActivity} at a specific page
     *
     * @param context the context
     * @param workId the work id
     * @param pageId the page id
     * @return the created intent
     */
    public static Intent createIntent(final Context context, final String workId, final String pageId, boolean rightToLeft) {
        final Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("workId", workId);
        intent.putExtra("pageId", pageId);
        intent.putExtra("rightToLeft", rightToLeft);
        return intent;
    }

    @Override
    public void addEndPage(final Work currentWork) {
        // Now try to load the end page...
        endPageFragment = EndPageFragment.newInstance(currentWork);
        final androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.end_page, endPageFragment);
        transaction.commitAllowingStateLoss();
    }
}
