/*
 * Opens BundleActivity and VideoActivity under Robolectric against the ContentServer and checks
 * what each screen does with the loaded data. A bundle shows its header, price and works and asks
 * the user to sign in before buying. An unknown id shows the error view, and a link with no id
 * closes the screen at once. An hls video plays in a VideoView from the server's media path and
 * survives recreation without a second fetch. A youtube video goes to another app or, if none can
 * take it, to a toast. Idle.freshStores runs before each test so state from earlier ones does not
 * leak in.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.cyrelor.base.views.BundleButton;
import com.cyrelor.stubs.ContentServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The bundle screen, and videos: hls in the app, youtube outside it. */
@RunWith(RobolectricTestRunner.class)
public class BundleAndVideoTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Idle.freshStores();
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void bundleShowsItsHeaderPriceAndWorksAndBuyingAsksToSignIn() throws Exception {
        BundleActivity activity = Robolectric.buildActivity(BundleActivity.class,
                BundleActivity.createIntent(RuntimeEnvironment.getApplication(), "b-1")).setup().get();
        BundleButton buy = activity.findViewById(R.id.bundle_button);
        // The view is looked up once, and its price appears only after loading, so the wait is on
        // its text.
        Idle.until(() -> buy != null && "$3.99".contentEquals(buy.getText()));
        // All four strings must be somewhere in the screen's text as Start.screenText collects it.
        assertTrue(Start.screenText(activity).containsAll(Arrays.asList("Harbor & Sky", "2 works",
                "Harbor Lights #3 and Skyward #1 together.", "In This Bundle")));

        buy.performClick();
        // Read without waiting, so the sign-in prompt appears on the click itself.
        assertTrue(Start.screenText(activity).contains("Sign in to buy this bundle."));
    }

    @Test
    public void anUnknownBundleShowsTheError() throws Exception {
        BundleActivity activity = Robolectric.buildActivity(BundleActivity.class,
                BundleActivity.createIntent(RuntimeEnvironment.getApplication(), "b-9")).setup().get();
        Idle.until(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aBundleLinkWithoutAnIdClosesItsScreen() {
        // The URI has a scheme and host but no path, so there is no id and the activity finishes
        // during setup.
        assertTrue(Robolectric.buildActivity(BundleActivity.class, link("cyrelor://bundle")).setup().get().isFinishing());
    }

    @Test
    public void anHlsVideoPlaysInTheApp() throws Exception {
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, link("cyrelor://video/v-1")).setup();
        VideoActivity activity = screen.get();
        Idle.until(() -> activity.findViewById(R.id.video_view) != null);
        VideoView video = activity.findViewById(R.id.video_view);
        // ContentServer.start returns the base URL ending in a slash, so calling it again here
        // just yields the address to compare with.
        assertEquals(ContentServer.start() + "media/v-1/index.m3u8", shadowOf(video).getVideoURIString());
        // a stream that fails is left to the VideoView, which tells the user and then ends the screen
        assertFalse(shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));

        // turned: the one video plays on, not fetched again
        int fetched = ContentServer.hits("/videos/v-1").size();
        // recreate runs a configuration change; afterwards the same single fragment must remain
        // and /videos/v-1 must not be requested again.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        assertEquals(fetched, ContentServer.hits("/videos/v-1").size());
    }

    @Test
    public void anUnknownVideoClosesItsScreen() throws Exception {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, link("cyrelor://video/v-9")).setup().get();
        Idle.until(activity::isFinishing);
    }

    @Test
    public void aYoutubeVideoGoesToAnOutsideAppOrShowsTheToast() throws Exception {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, link("cyrelor://video/v-2")).setup().get();
        Idle.until(activity::isFinishing);
        // The youtube app is reached through a vnd.youtube: URI built from the video's key as the
        // server sent it.
        assertEquals("vnd.youtube:skywardMake", shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an activity that nothing can handle fails, which sets
        // up the case of no app to play the video.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        VideoActivity without = Robolectric.buildActivity(VideoActivity.class, link("cyrelor://video/v-2")).setup().get();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No app can play this video.", ShadowToast.getTextOfLatestToast());
        // No handler was found, so nothing was recorded as started.
        assertNull(shadowOf(without).getNextStartedActivity());
    }
}
