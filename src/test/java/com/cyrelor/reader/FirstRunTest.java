/*
 * Robolectric tests of the prompts that can open first: DrawerActivity's onboarding fragment,
 * rate-us dialog and update dialogs, and the sign-up dialog WorkActivity shows on a download while
 * signed out. setUp marks the intro as seen and clears the static update flags, because both can
 * outlive a test. Each test then sets only the preferences and Application fields that open or
 * close its own prompt. launch builds a fresh DrawerActivity and idles its looper, and dialogs are
 * read through ShadowDialog, whose latest dialog stays until reset, so tests reset it before any
 * check that expects none.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyrelor.base.Wait;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.stubs.ContentServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** What a launch may show first: onboarding, the rate-us prompt, the update dialogs, the sign-up prompt. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the intro comes first when its work is on the device (another test may have downloaded it)
        prefs.edit().putBoolean("seen_intro", true).commit();
        Application.updateRequired = false;
        Application.updateAvailable = false;
    }

    private DrawerActivity launch() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Prompts are shown from posted tasks, so they exist only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String title(Dialog dialog) {
        // Reads the title view of an appcompat AlertDialog; a null dialog gives null, so
        // assertEquals and assertNull can take the result directly.
        return dialog == null ? null : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void onboardingShowsOnTheFirstLaunchOnly() {
        // setUp leaves seen_onboarding unset, so this launch shows onboarding.
        DrawerActivity activity = launch();
        Fragment onboarding = activity.getSupportFragmentManager().findFragmentByTag("onboarding");
        assertTrue(onboarding.isVisible());

        onboarding.getView().findViewById(R.id.skipButton).performClick();
        // One second of looper time lets the skip's hiding and removal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("onboarding"));

        // A second launch finds no onboarding, because skipping stored that it was seen.
        assertNull(launch().getSupportFragmentManager().findFragmentByTag("onboarding"));
    }

    @Test
    public void onboardingKeepsItsPageWhenTurned() {
        ActivityController<DrawerActivity> screen = Robolectric.buildActivity(DrawerActivity.class).setup();
        // recreate() rebuilds the activity as a configuration change would; the restored
        // onboarding still shows its welcome page.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Start.screenText(screen.get()).contains(app.getString(R.string.onboarding_title_welcome)));

        // turned on its last page, whose Done still ends it
        Fragment onboarding = screen.get().getSupportFragmentManager().findFragmentByTag("onboarding");
        ((ViewPager) onboarding.getView().findViewById(R.id.onboardingViewPager)).setCurrentItem(2, false);
        // This recreate comes after the pager was moved to index 2, its last page.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        onboarding = screen.get().getSupportFragmentManager().findFragmentByTag("onboarding");
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which
        // finds page 2's restored fragment.
        Fragment last = onboarding.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.onboardingViewPager + ":2");
        last.getView().findViewById(R.id.page_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(onboarding.isHidden());
    }

    @Test
    public void rateUsAsksAfterThreeLaunchesAndThreeDaysUntilAnswered() {
        prefs.edit().putBoolean("seen_onboarding", true).commit();
        // Launch count 2, with first launch moved 73 hours back: past three days, but too few
        // launches, so no prompt.
        app.launchCount = 2;
        app.firstLaunch -= 73 * 3600 * 1000L;
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        app.launchCount = 3;
        // Count 3 but first launch only 71 hours back, under three days, so still no prompt.
        app.firstLaunch += 2 * 3600 * 1000L;
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        // Back to 73 hours with count 3: both conditions hold and the dialog shows.
        app.firstLaunch -= 2 * 3600 * 1000L;
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rate_us_title, "Cyrelor Comics"), title(dialog));
        // The negative answer stores ok_to_show_rate_us as false, so later launches stay quiet.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("ok_to_show_rate_us", true));
        // Clears the recorded dialog so the next check sees only a new one.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateRequiredBlocksAndUpdateAvailableAsksOnce() {
        prefs.edit().putBoolean("seen_onboarding", true).commit();
        DrawerActivity activity = launch();
        // showUpdateDialog reads the static flags when it is called, so setting them afterwards is
        // enough.
        Application.updateRequired = true;
        activity.showUpdateDialog(activity);
        AlertDialog required = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.update_required_title), title(required));
        // A required update cannot be dismissed.
        assertFalse(shadowOf(required).isCancelable());

        Application.updateRequired = false;
        Application.updateAvailable = true;
        ShadowDialog.reset();
        activity.showUpdateDialog(activity);
        assertEquals(app.getString(R.string.update_available_title), title(ShadowDialog.getLatestDialog()));
        ShadowDialog.reset();
        // A second call with updateAvailable still true shows nothing: that question is asked
        // once.
        activity.showUpdateDialog(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signUpIsOfferedOnTheFirstDownloadWhileSignedOut() throws Exception {
        // A static field, so an earlier test could already have set it.
        Application.signUpPromptShown = false;
        UserSession.getInstance(app).logout();
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class,
                WorkActivity.createIntent(app, "w-1")).setup().get();
        // The Read button appears once the work's details load.
        Wait.until(() -> activity.findViewById(R.id.read) != null && activity.findViewById(R.id.read).isShown());
        activity.findViewById(R.id.read).performClick();
        // The download started by Read opens the prompt on another path, so the test polls for it.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sign_up_title), title(dialog));
        // The negative answer stores ok_to_show_sign_up as false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("ok_to_show_sign_up", true));

        // at most once per process, even when the setting would allow it again
        ShadowDialog.reset();
        // The preference is turned back on, and the download callback is called directly to ask
        // again.
        prefs.edit().putBoolean("ok_to_show_sign_up", true).commit();
        ((WorkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.work)).onDownloadStarted("w-1");
        assertNull(ShadowDialog.getLatestDialog());
    }
}
