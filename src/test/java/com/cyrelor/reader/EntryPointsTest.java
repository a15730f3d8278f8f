package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.stubs.ContentServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The ways into the app besides a plain launch: deep links, launcher shortcuts, and the intro on the first launch. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Without this, ReaderStore and WorkContentStore would keep the files and preferences of
        // an earlier test in the same JVM.
        Idle.freshStores();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("seen_onboarding", true).putBoolean("ok_to_show_rate_us", false).commit();
        // These flags are static and outlive a test, so they are reset every time.
        Application.updateRequired = false;
        Application.updateAvailable = false;
    }

    /** Starts the activity of the app that the intent resolves to, as the system would. */
    private Activity launch(Intent intent) throws ClassNotFoundException {
        Activity activity = Start.launch(intent);
        // A null result means no activity of the app took the intent.
        assertNotNull(activity);
        return activity;
    }

    @Test
    public void eachLinkOpensItsItem() throws Exception {
        // Each pair is a path after the scheme and a text its screen must show; the work and its
        // series share a title.
        String[][] links = {{"collection/c-new", "New Releases"}, {"category/cat-action", "Action"},
                {"work/w-1", "Harbor Lights"}, {"series/s-1", "Harbor Lights"}, {"bundle/b-1", "Harbor & Sky"}};
        for (String[] link : links) {
            Activity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cyrelor://" + link[0])));
            Idle.until(() -> Start.screenText(activity).contains(link[1]));
        }
        // a video shows no text: its player takes the screen
        FragmentActivity video = (FragmentActivity) launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cyrelor://video/v-1")));
        // A video link is judged by the VideoFragment in R.id.video instead.
        Idle.until(() -> video.getSupportFragmentManager().findFragmentById(R.id.video) instanceof VideoFragment);
    }

    @Test
    public void eachShortcutOpensItsScreen() throws Exception {
        // Marking the intro as seen keeps MainActivity on its own screen instead of starting
        // IntroActivity.
        prefs.edit().putBoolean("seen_intro", true).commit();
        launch(new Intent(app, MainActivity.class));
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        // Shortcuts are published after launch, so the test waits until both exist.
        Idle.until(() -> manager.getDynamicShortcuts().size() == 2);
        // Maps each shortcut id to the text its screen must show.
        Map<String, String> screens = new HashMap<>();
        screens.put("my_books", app.getString(R.string.my_books_title));
        screens.put("new_releases", "New Releases");
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            Activity activity = launch(shortcut.getIntent());
            Idle.until(() -> Start.screenText(activity).contains(screens.get(shortcut.getId())));
        }
    }

    @Test
    public void theIntroPlaysOnTheFirstLaunchOnceItsWorkIsReady() throws Exception {
        // The intro plays only once its work w-1 is on the device, so it is downloaded first;
        // start() is called again here for its base URL.
        AssetSource.DownloadStatus status =
                WorkContentStore.getInstance().startDownload("w-1", ContentServer.start() + "content/w-1/");
        Idle.until(status::isComplete);
        Activity main = launch(new Intent(app, MainActivity.class));
        // Robolectric records the started activity without running it, so IntroActivity is built
        // by hand from the captured intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        // seen_intro is already stored once the intro starts, before any skip.
        assertTrue(prefs.getBoolean("seen_intro", false));
        Idle.until(() -> intro.findViewById(R.id.skip) != null && intro.findViewById(R.id.skip).isShown());
        // skipped as a tap turns to the second page: a task at a time, so Skip comes between the turn's start and its frames
        Idle.until(() -> ReaderStore.getInstance(app).getLastRead("w-1") != null);
        View screen = (View) intro.findViewById(R.id.skip).getParent();
        long now = SystemClock.uptimeMillis();
        // A tap at 90% of the width, halfway down, which turns to the next page.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0.9f * screen.getWidth(), screen.getHeight() / 2f, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0.9f * screen.getWidth(), screen.getHeight() / 2f, 0));
        // Runs one main-looper task at a time, up to 20000 with a 1 ms sleep each, and stops as
        // soon as the page wrap has an animation. A plain idle() would run the whole turn,
        // including its frames.
        for (int i = 0; i < 20000 && intro.findViewById(R.id.root_view_wrap_1).getAnimation() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        assertNotNull(intro.findViewById(R.id.root_view_wrap_1).getAnimation());
        // Skip lands mid-turn, with the turn's animation started.
        intro.findViewById(R.id.skip).performClick();
        Idle.until(intro::isFinishing);
        Activity again = launch(new Intent(app, MainActivity.class));
        // The second launch starts nothing next, so the intro does not play again.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
