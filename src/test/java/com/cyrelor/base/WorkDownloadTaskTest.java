/*
 * Drives WorkDownloadTask, WorkLoader and WorkDownloader against the content server. Outcomes are
 * checked through the recorded listener calls, the files written, the stores and the server's hit
 * log. Each task gets its work freshly from the server's API, so it starts from the work as
 * served.
 */
package com.cyrelor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.cyrelor.base.ObserverBase.ItemCallback;
import com.cyrelor.base.billing.WorkLoader;
import com.cyrelor.base.content.AssetSource.DownloadStatus;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.content.WorkDownloader;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.DatabaseHelper;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.stubs.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.HttpException;

/** Getting a work: entitlement checks, the script's redirect and the download, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class WorkDownloadTaskTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Set once in startServer, and used to build the content address for the directly created
     * downloader.
     */
    private static String base;

    /** Records what the task asks of its screen. */
    private final StringBuilder events = new StringBuilder();
    /**
     * Each callback appends its name and a ';', so a test compares the whole call sequence as one
     * string, such as "started;ready;". JUnit creates a new instance per test, so the log starts
     * empty each time.
     */
    private final WorkDownloadTask.WorkDownloadListener listener = new WorkDownloadTask.WorkDownloadListener() {
        @Override
        public void requestPurchase(WorkDownloadTask task, ItemCallback callback) {
            events.append("purchase;");
        }

        @Override
        public void onPurchaseCancelled(Work work) {
            events.append("cancelled;");
        }

        @Override
        public void onPurchaseRequired(Work work, int limit) {
            events.append("subscribe:").append(limit).append(';');
        }

        @Override
        public void onWorkReady(Work work) {
            events.append("ready;");
        }

        @Override
        public void onDownloadStarted(String workId) {
            events.append("started;");
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        base = ContentServer.start();
    }

    private WorkDownloadTask task(String workId) throws IOException {
        // A blocking call on the test thread; the body is the work as the server describes it.
        Work work = ApiFactory.getApiClient(app).work(workId).execute().body();
        // The handler is on the main looper, which Wait runs while it polls.
        WorkDownloadTask task = new WorkDownloadTask(app, new Handler(Looper.getMainLooper()), 0, work);
        task.setListener(listener);
        return task;
    }

    @Test
    public void aFreeWorkIsFetchedFromItsScriptRedirectIntoItsContentFolder() throws Exception {
        WorkDownloadTask task = task("w-1");
        task.startPurchase();
        // The download object appears only once startPurchase has begun one, so it is null-checked
        // before isComplete.
        Wait.until(() -> task.download != null && task.download.isComplete());

        File folder = new File(app.getFilesDir(), "content/w-1");
        // Each of these must exist as a regular file in the work's content folder.
        for (String name : List.of("work.json", "index.json", "p2.json", "lamp_2.png", "door_mask.png", "face_6.png", "wave.wav", "share.jpg")) {
            assertTrue(name, new File(folder, name).isFile());
        }
        assertTrue(task.download.isComplete("p3"));
        // No purchase event: a free work goes straight to download and readiness.
        assertEquals("started;ready;", events.toString());
        assertSame(DownloadStatus.DOWNLOADED, WorkContentStore.getInstance().getStatus("w-1"));
        assertEquals("1", WorkContentStore.getInstance().loadWork("w-1").latestVersion);
        assertTrue(ReaderStore.getInstance(app).isFinished("w-1"));
    }

    @Test
    public void anUnknownWorkLoadsAsItsError() throws Exception {
        AtomicReference<WorkLoader.WorkResult> result = new AtomicReference<>();
        WorkLoader loader = new WorkLoader(app, "w-none");
        // The listener keeps whatever result arrives, and the error field carries the failure.
        loader.registerListener(0, (l, data) -> result.set(data));
        loader.startLoading();
        Wait.until(() -> result.get() != null);
        // The server answers 404 for an unknown id, and the loader hands on the Retrofit exception
        // in the result.
        assertEquals(404, ((HttpException) result.get().error).code());
    }

    @Test
    public void aPaidWorksScriptIsRefusedAndNothingIsDownloaded() throws Exception {
        WorkDownloadTask task = task("w-3");
        // Asks for the script directly, without any purchase step.
        task.requestWorkScript(null);
        // A toast is the only signal of the refusal, so the test waits for it.
        Wait.until(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(StringRes.error_download, task.work.fullName), ShadowToast.getTextOfLatestToast());
        assertNull(task.download);
        assertFalse(new File(app.getFilesDir(), "content/w-3").exists());
    }

    @Test
    public void aCancelledDownloadStopsAndLeavesNothing() throws Exception {
        StringBuilder calls = new StringBuilder();
        // Built directly, without a task, so the test controls its status. onComplete returns the
        // directory it gets, and the test expects it never to be called.
        WorkDownloader downloader = new WorkDownloader(app, "w-2", base + "content/w-2/", null, new WorkDownloader.Listener() {
            @Override
            public File onComplete(File downloadDirectory) {
                calls.append("complete");
                return downloadDirectory;
            }

            @Override
            public void onAborted() {
                calls.append("aborted");
            }
        });
        // cancelled as the script arrives, before any page
        downloader.status.addObserver((status, arg) -> {
            // The observer fires on every status change. Cancelling on the SCRIPT state means only
            // onAborted should ever be reported.
            if (downloader.status.getState() == DownloadStatus.DownloadState.SCRIPT) {
                downloader.cancel();
            }
        });
        downloader.start();
        Wait.until(() -> calls.length() > 0);

        assertEquals("aborted", calls.toString());
        assertEquals(DownloadStatus.DownloadState.CANCELED, downloader.status.getState());
        assertFalse(downloader.status.isComplete("p1"));
        // After the cancel, the temporary folder in the cache directory must be gone.
        assertFalse(new File(app.getCacheDir(), "download-w-2").exists());
    }

    @Test
    public void aWorkNotAvailableOnTheDeviceIsNotOffered() throws Exception {
        WorkDownloadTask task = task("w-3");
        // The flag is changed on the task's own work object, so the next call sees it.
        task.work.availableForDevice = false;
        task.startPurchase();
        // While unavailable, startPurchase tells the listener nothing.
        assertEquals("", events.toString());

        task.work.availableForDevice = true;
        task.startPurchase();
        // Available, paid and not owned, so a purchase is requested.
        assertEquals("purchase;", events.toString());
    }

    @Test
    public void aSubscriberGetsWorksUntilTheWorkLimit() throws Exception {
        int limit = Application.properties.getSubscriptionWorkLimit();
        // Gives the app one subscription for the configured SKU, so entitlement goes by the
        // subscription's work count.
        app.setSubscriptions(new ArrayList<>(List.of(new UserSubscription(Application.properties.getSubscriptionSku(), "cyrelor-unlimited", true, "", "", 2))));
        SubscriptionStore subscriptions = app.getSubscriptions();
        ContentValues row = new ContentValues();
        row.put("work_id", "x");
        // Every insert adds a row with the same work_id. The loop relies on countWorks growing by
        // one per row until it reaches the limit.
        while (subscriptions.countWorks() < limit) {
            DatabaseHelper.getInstance(app).getWritableDatabase().insert("subscription_data", null, row);
        }
        WorkDownloadTask task = task("w-3");
        task.startPurchase();
        // At the limit the listener is told a purchase is required and is given the limit.
        assertEquals("subscribe:" + limit + ";", events.toString());

        // under the limit even a paid work's script is asked for, without a purchase
        DatabaseHelper.getInstance(app).getWritableDatabase().delete("subscription_data", null, null);
        // Counts the script requests already logged, so the wait below looks only for a new one.
        int scripts = ContentServer.hits("/works/w-3/script").size();
        task.startPurchase();
        Wait.until(() -> ContentServer.hits("/works/w-3/script").size() > scripts);
        // No new event: the work is covered without any listener call.
        assertEquals("subscribe:" + limit + ";", events.toString());
    }
}
