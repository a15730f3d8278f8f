/*
 * Robolectric tests of WorkActivity against ContentServer, which starts once for the class;
 * Idle.freshStores runs before each test. Each test opens a work by id through open and waits with
 * Idle.until for the read button to show the expected label before acting. It then checks one of
 * four things: the screen text from Start.screenText, the files under content/<work id> in the
 * app's files folder, the intents the activity started, or the requests ContentServer recorded. A
 * test that saves a user logs out at its end.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.stubs.ContentServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** The work screen: detail, read/download, buy, remove, and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class WorkScreenTest {

    /**
     * Application context, used to find getFilesDir, where downloaded works are expected under
     * content/<work id>.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // start() does nothing on a second call and returns the running server's base URL, which
        // aWorkWithANewerVersionAsksBeforeReading relies on.
        ContentServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Idle.freshStores();
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views are laid out and findViewById works at once.
     */
    static WorkActivity open(String workId) {
        return Robolectric.buildActivity(WorkActivity.class,
                WorkActivity.createIntent(RuntimeEnvironment.getApplication(), workId)).setup().get();
    }

    /**
     * contentEquals compares with getText's CharSequence without converting it, and the null check
     * keeps the condition from throwing while the view is absent.
     */
    static WorkProgressButton waitForButton(Activity activity, String text) throws InterruptedException {
        Idle.until(() -> activity.findViewById(R.id.read) != null
                && text.contentEquals(((WorkProgressButton) activity.findViewById(R.id.read)).getText()));
        return activity.findViewById(R.id.read);
    }

    @Test
    public void showsTheWorkDetail() throws Exception {
        WorkActivity activity = open("w-1");
        // A positive width shows the button was laid out, not merely found in the tree.
        assertTrue(waitForButton(activity, "Download").getWidth() > 0);
        assertTrue(Start.screenText(activity).containsAll(Arrays.asList("Harbor Lights", "#1 The Keeper",
                "January 15, 2024", "Motion", "Panorama", "Parallax", "Sound",
                "The keeper's lamp goes dark on the longest night of the year.",
                "A lighthouse keeper finds a map that leads under the sea.")));
        // The publisher text may carry more around it, so only containment within some string is
        // checked.
        assertTrue(Start.screenText(activity).stream().anyMatch(s -> s.contains("Publisher: Cyrelor")));
        assertEquals(2, previews(activity.findViewById(R.id.image_viewer)));
    }

    @Test
    public void openingAWorkSendsItsBrowseEventToTheTrackingServer() throws Exception {
        // hits is shared by all tests and never cleared here, so this count marks where this
        // test's requests begin; index before below is the first browse event after opening.
        int before = ContentServer.hits("/tracking/v2/browse.work/").size();
        WorkActivity activity = open("w-3");
        Idle.until(() -> ContentServer.hits("/tracking/v2/browse.work/").size() > before
                && Start.screenText(activity).contains("#3 The Deep"));
        assertTrue(ContentServer.hits("/tracking/v2/browse.work/").get(before).query.contains("id=w-3"));
    }

    @Test
    public void readDownloadsAFreeWorkThenOpensTheReaderAndRemoveDeletesIt() throws Exception {
        WorkActivity activity = open("w-2");
        WorkProgressButton read = waitForButton(activity, "Download");
        // The remove button appearing marks the end of the download, after which the label reads
        // Read and index.json is on disk.
        read.performClick();
        View remove = activity.findViewById(R.id.remove);
        Idle.until(() -> remove.getVisibility() == View.VISIBLE);
        assertEquals("Read", read.getText().toString());
        assertTrue(new File(app.getFilesDir(), "content/w-2/index.json").exists());

        // Once downloaded, the same button starts ReaderActivity with the id in the workId extra
        // instead of downloading again.
        read.performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("w-2", reader.getStringExtra("workId"));

        // The folder is checked right after the click with no wait, so removal has to finish
        // within the click.
        remove.performClick();
        assertFalse(new File(app.getFilesDir(), "content/w-2").exists());
        waitForButton(activity, "Download");
    }

    @Test
    public void aWorkWithANewerVersionAsksBeforeReading() throws Exception {
        // Downloads w-2 through WorkContentStore directly, without the screen, from the server's
        // content/w-2/ URL.
        AssetSource.DownloadStatus status =
                WorkContentStore.getInstance().startDownload("w-2", ContentServer.start() + "content/w-2/");
        Idle.until(status::isComplete);
        Path saved = new File(app.getFilesDir(), "content/w-2/work.json").toPath();
        // Turns latestVersion "1" into "0", with or without a space after the colon, so the saved
        // work.json no longer matches what the server serves; if the pattern finds nothing, the
        // file is unchanged and the check below fails.
        Files.write(saved, new String(Files.readAllBytes(saved), StandardCharsets.UTF_8)
                .replaceAll("\"latestVersion\": ?\"1\"", "\"latestVersion\":\"0\"").getBytes(StandardCharsets.UTF_8));

        WorkActivity activity = open("w-2");
        waitForButton(activity, "Read").performClick();
        assertTrue(Start.screenText(activity).contains("Update available"));
    }

    @Test
    public void buyingAPaidWorkEndsUnpaid() throws Exception {
        // A paid work's button shows its price instead of Download.
        WorkProgressButton buy = waitForButton(open("w-3"), "$1.99");
        buy.performClick();
        // The button stays disabled while the purchase runs; ShadowBillingClient ends every
        // purchase flow with USER_CANCELED, so it comes back enabled with the price and nothing is
        // saved.
        assertFalse(buy.isEnabled());
        Idle.until(buy::isEnabled);
        assertEquals("$1.99", buy.getText().toString());
        assertFalse(new File(app.getFilesDir(), "content/w-3").exists());
    }

    @Test
    public void aFreeWorkNeedsAVerifiedReceiptOnceSignedIn() throws Exception {
        // With a user saved, the Download click that downloads w-2 above instead ends in the
        // purchase failure message, with nothing under content/w-1.
        User user = new User();
        user.id = "u-1";
        UserSession.getInstance(app).saveUser(user);
        WorkActivity activity = open("w-1");
        waitForButton(activity, "Download").performClick();
        Idle.until(() -> Start.screenText(activity).contains("The purchase of Harbor Lights did not go through."));
        assertFalse(new File(app.getFilesDir(), "content/w-1").exists());
        // Restores the signed-out state for later tests.
        UserSession.getInstance(app).logout();
    }

    @Test
    public void theCoverOpensTheImageViewer() throws Exception {
        WorkActivity activity = open("w-1");
        // The cover sits in the first row of the android.R.id.list list.
        waitForButton(activity, "Download");
        ((ViewGroup) activity.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.cover).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the started intent, the viewer gets exactly the extras the cover click set;
        // it shows one image where the work screen showed two.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        assertEquals(1, previews(viewer.findViewById(R.id.image_viewer)));
    }

    /** The number of images in a HorizontalImageViewer (its scroller holds a row of them). */
    private static int previews(HorizontalImageViewer viewer) {
        // Both casts assume that layout: if either child is not a ViewGroup this throws
        // ClassCastException.
        return ((ViewGroup) ((ViewGroup) viewer.getChildAt(0)).getChildAt(0)).getChildCount();
    }
}
