/*
 * Robolectric tests of ReaderActivity on downloaded works: page turns by tap, swipe and key,
 * element loading, sound volume and fade, links and the scrubber, the end page, resume, sharing,
 * and refusing a work that is not on the device. Before each test, the store singletons are
 * cleared and w-2 is downloaded; tests on w-1 download it themselves, and the refusal tests rely
 * on its absence. Progress is read from ReaderStore's last-read position instead of from views.
 * The touch helpers build down, move and up events stamped with uptime times and dispatch them
 * directly.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.stubs.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Reading a downloaded work in ReaderActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreenTest {

    /**
     * A plain Context is enough here: only files, intents and ReaderStore need it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void downloadAWork() throws Exception {
        Idle.freshStores();
        // The download runs off the main thread; polling its status until complete leaves the
        // files under filesDir/content/w-2.
        AssetSource.DownloadStatus status =
                WorkContentStore.getInstance().startDownload("w-2", ContentServer.start() + "content/w-2/");
        Idle.until(status::isComplete);
    }

    private ActivityController<ReaderActivity> open(String workId) {
        return Robolectric.buildActivity(ReaderActivity.class, ReaderActivity.createIntent(app, workId, false)).setup();
    }

    /** The page the reader last showed in full. */
    private String page() {
        return page("w-2");
    }

    private String page(String workId) {
        ReaderStore.ReadPosition position = ReaderStore.getInstance(app).getLastRead(workId);
        // Null until the reader records a position, so waitForPage keeps polling instead of
        // failing.
        return position == null ? null : position.pageId;
    }

    private void waitForPage(String pageId) throws InterruptedException {
        // Calling equals on the expected id tolerates a null current page.
        Idle.until(() -> pageId.equals(page()));
    }

    /** A tap at a fraction of the screen's width. */
    private static void tap(ReaderActivity activity, float x) {
        View screen = activity.findViewById(R.id.screen);
        // Halfway down. In these tests, a tap at 0.9 of the width turns forward, 0.1 turns back,
        // and 0.5 opens the scrubber.
        float y = screen.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * screen.getWidth(), y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x * screen.getWidth(), y, 0));
    }

    /** The root view of the page on screen. */
    private static ViewGroup pageOnScreen(ReaderActivity activity) {
        // The reader switches between two page roots, and the visible wrap tells which one holds
        // the current page.
        return activity.findViewById(R.id.root_view_wrap_1).getVisibility() == View.VISIBLE
                ? activity.findViewById(R.id.root_view_1) : activity.findViewById(R.id.root_view_2);
    }

    /** A quick right-to-left drag over the page on screen. */
    private static void swipeLeft(ReaderActivity activity) {
        View page = pageOnScreen(activity);
        float y = page.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // From x 300 left in five 50 px moves, 10 ms apart, ending at 50: 250 px in 60 ms, fast
        // enough to count as a swipe.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int i = 1; i <= 5; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, 300 - 50 * i, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 50, y, 0));
    }

    @Test
    public void showsTheFirstPageAndTurnsPagesByTapSwipeAndKey() throws Exception {
        ReaderActivity activity = open("w-2").get();
        waitForPage("p1");
        tap(activity, 0.9f);
        waitForPage("p2");
        tap(activity, 0.1f);
        waitForPage("p1");
        swipeLeft(activity);
        waitForPage("p2");
        // Key handling is tested by calling onKeyUp directly with a D-pad right release.
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitForPage("p3");
    }

    @Test
    public void theElementsOfEachPageLoad() throws Exception {
        AssetSource.DownloadStatus status =
                WorkContentStore.getInstance().startDownload("w-1", ContentServer.start() + "content/w-1/");
        Idle.until(status::isComplete);
        ReaderActivity activity = open("w-1").get();
        // p1: image, sprite, mask and sound; p2: parallax; p3: panorama and a masked link
        for (String next : new String[] {"p1", "p2", "p3"}) {
            Idle.until(() -> next.equals(page("w-1")));
            // Each page must have built at least one element view.
            assertTrue(pageOnScreen(activity).getChildCount() > 0);
            tap(activity, 0.9f);
        }
        // No toast appeared on any of the three pages.
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Native graphics decode images for real, so the overwritten mask actually fails to decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMaskedImageWhoseMaskFailsToDecodeLeavesItsPageShowing() throws Exception {
        AssetSource.DownloadStatus status =
                WorkContentStore.getInstance().startDownload("w-1", ContentServer.start() + "content/w-1/");
        Idle.until(status::isComplete);
        File mask = new File(app.getFilesDir(), "content/w-1/door_mask.png");
        assertTrue(mask.isFile());
        // Replaces the downloaded mask's bytes with text after the download finished.
        Files.write(mask.toPath(), "not an image".getBytes());
        ReaderActivity activity = open("w-1").get();
        Idle.until(() -> "p1".equals(page("w-1")));
        assertTrue(pageOnScreen(activity).getChildCount() > 0);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPagesSoundPlaysAtItsVolumeAndFadesOutWhenThePageTurns() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records the shadow of every MediaPlayer created; the copy-on-write list is read by the
        // polling lambda while players are added.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AssetSource.DownloadStatus status =
                WorkContentStore.getInstance().startDownload("w-1", ContentServer.start() + "content/w-1/");
        Idle.until(status::isComplete);
        ReaderActivity activity = open("w-1").get();
        // Page p1 has one sound, so exactly one player is expected.
        Idle.until(() -> "p1".equals(page("w-1")) && players.size() == 1);
        // p1's sound "wave" has volume 0.8
        ShadowMediaPlayer wave = players.get(0);
        // Volume is set some time after the player is created, so the test waits for it.
        Idle.until(() -> wave.getLeftVolume() == 0.8f && wave.getRightVolume() == 0.8f);
        tap(activity, 0.9f);
        // After the turn, the player must reach END with its volume below 0.1, showing it faded
        // from 0.8 instead of stopping at full volume.
        Idle.until(() -> wave.getState() == ShadowMediaPlayer.State.END);
        assertTrue(wave.getLeftVolume() < 0.1f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLinkJumpsToItsPageAndTheScrubberJumpsBack() throws Exception {
        ReaderActivity activity = open("w-2").get();
        toPageThree(activity);
        // Tapping the middle of p3's "again" link returns to p1.
        touch(activity, again(activity), again(activity).getWidth() / 2f);
        waitForPage("p1");

        // A middle tap brings up the scrubber; its thumbnails load asynchronously.
        tap(activity, 0.5f);
        ViewGroup thumbnails = activity.findViewById(R.id.scrubber_images);
        Idle.until(() -> thumbnails.getChildCount() > 0);
        // The last thumbnail is p3.
        View lastPage = thumbnails.getChildAt(thumbnails.getChildCount() - 1);
        lastPage.performClick();
        waitForPage("p3");

        // a tap in the link's last column of pixels follows it too
        touch(activity, again(activity), again(activity).getWidth() - 0.25f);
        waitForPage("p1");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLinkWithNoPathIsIgnored() throws Exception {
        ReaderActivity activity = open("w-2").get();
        toPageThree(activity);
        ContainerView again = again(activity);
        // The live view's action is rewritten to a link with no path.
        again.spec.action = "mailto:reader@example.com";
        touch(activity, again, again.getWidth() / 2f);
        // Three seconds of looper time give any jump the time to happen; the page must stay p3
        // with the activity open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("p3", page());
        assertFalse(activity.isFinishing());
    }

    private void toPageThree(ReaderActivity activity) throws Exception {
        waitForPage("p1");
        // Turns by key and then by tap, so p3 is reached with both kinds of input.
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitForPage("p2");
        tap(activity, 0.9f);
        waitForPage("p3");
    }

    /** p3's "again" button, which links to p1. */
    private static ContainerView again(ReaderActivity activity) {
        ViewGroup page = pageOnScreen(activity);
        // The link is the page's last child.
        return (ContainerView) page.getChildAt(page.getChildCount() - 1);
    }

    /** A tap on a view of the page on screen, x pixels from its left, halfway down. */
    private static void touch(ReaderActivity activity, View view, float x) {
        ViewGroup page = pageOnScreen(activity);
        float[] point = {x, view.getHeight() / 2f};
        // getMatrix holds the view's own transform, not its position, so the mapped point is
        // offset by left and top into the page's coordinates.
        view.getMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // Events go to the page, the view's parent, so they pass through its normal touch
        // dispatch.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getLeft() + point[0], view.getTop() + point[1], 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getLeft() + point[0], view.getTop() + point[1], 0));
    }

    @Test
    public void afterTheLastPageTheEndPageShowsTheNextWork() throws Exception {
        ReaderActivity activity = open("w-2").get();
        for (String next : new String[] {"p1", "p2", "p3"}) {
            waitForPage(next);
            tap(activity, 0.9f);
        }
        // Tapping past p3 brings up the end page, which then loads the related work.
        Idle.until(() -> activity.getEndPageFragment() != null
                && activity.getEndPageFragment().getState() == EndPageFragment.STATE_RELATED_SHOWN);
        // The next work's label, title and price come from the server.
        Idle.until(() -> Start.screenText(activity).containsAll(Arrays.asList("Up next", "#3 The Deep", "$1.99")));
        activity.findViewById(R.id.end_page_cover).performClick();
        assertEquals(WorkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The cover click opens WorkActivity and closes the reader.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPurchaseCancelledAsTheReaderClosesShowsNoDialog() throws Exception {
        ActivityController<ReaderActivity> reader = open("w-2");
        for (String next : new String[] {"p1", "p2", "p3"}) {
            waitForPage(next);
            tap(reader.get(), 0.9f);
        }
        Idle.until(() -> reader.get().getEndPageFragment() != null);
        EndPageFragment endPage = reader.get().getEndPageFragment();
        // A cancelled purchase of the next work, reported just before the reader is destroyed;
        // whatever the cancel posts must not show a dialog.
        endPage.onPurchaseCancelled(((ReaderFragment) reader.get().getSupportFragmentManager().findFragmentById(R.id.reader)).work.nextWork);
        reader.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void reopeningResumesAtTheLastPageAndTheHintShowsOnce() throws Exception {
        ActivityController<ReaderActivity> first = open("w-2");
        waitForPage("p1");
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.hint).getVisibility());
        tap(first.get(), 0.9f);
        waitForPage("p2");
        // A full teardown, so the second open starts from stored state only.
        first.pause().stop().destroy();

        ReaderActivity again = open("w-2").get();
        // The page views exist before the restored page is checked.
        Idle.until(() -> again.findViewById(R.id.root_view_1) != null);
        waitForPage("p2");
        // The hint shows only on the first open.
        assertEquals(View.GONE, again.findViewById(R.id.hint).getVisibility());
    }

    @Test
    public void theShareFlagSharesTheWork() throws Exception {
        ReaderActivity activity = open("w-2").get();
        for (String next : new String[] {"p1", "p2"}) {
            waitForPage(next);
            tap(activity, 0.9f);
        }
        waitForPage("p3");
        // A tap at 0.1 of the width from p3, after which the share flag must come into view.
        tap(activity, 0.1f);
        View flag = activity.findViewById(R.id.share_flag);
        Idle.until(flag::isShown);
        flag.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Reading Harbor Lights #2: The Map", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aWorkNeverDownloadedHereIsRefused() throws Exception {
        ReaderActivity activity = open("w-1").get();
        // The refusal dialog shows as soon as setup ends, with no wait.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Start.screenText(activity).contains("This book has not been downloaded on this device."));
        // No page root is built for a refused work.
        assertNull(activity.findViewById(R.id.root_view_1));
        // button1 is the dialog's positive button; it closes the reader.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Idle.until(activity::isFinishing);
        // A refused work is not marked as finished.
        assertFalse(ReaderStore.getInstance(app).isFinished("w-1"));
    }

    @Test
    public void aRefusedWorkSurvivesATurn() {
        ActivityController<ReaderActivity> refused = open("w-1");
        // After a recreate, the refused work still builds no page.
        refused.recreate();
        assertNull(refused.get().findViewById(R.id.root_view_1));
    }
}
