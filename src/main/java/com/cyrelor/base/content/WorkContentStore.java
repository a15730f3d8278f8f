/*
 * Keeps downloaded works on disk, one folder per work id under the app's "content" directory, and
 * coordinates a map of per-work WorkDownloader instances. startDownload registers a downloader,
 * and trimDownloaders starts waiting ones so that no more than two are running at once. The
 * listener callbacks move a finished download into place, drop the map entry and start the next
 * waiting downloader. Asset reads ask an active downloader first and fall back to the work's
 * folder; the listings merge parsed work.json files with the works of downloaders whose status is
 * readable. Every access to the downloader map holds the store's lock.
 */
package com.cyrelor.base.content;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.storage.SubscriptionStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class WorkContentStore implements AssetSource {
    private static WorkContentStore instance;

    /**
     * Keyed by work id, so each work has at most one downloader; entries are removed only by the
     * listener callbacks created in startDownload. Guarded by this instance's lock.
     */
    private final HashMap<String, WorkDownloader> downloaders = new HashMap<>();

    /**
     * private ctor 4 singleton
     */
    private WorkContentStore() {
    }

    /**
     * Starts waiting downloaders so that at most two run at the same time.
     */
    private synchronized void trimDownloaders() {
        int noDownloaders = downloaders.size();
        if (noDownloaders == 0) {
            return;
        }

        // collect the downloaders that are not running yet
        LinkedList<WorkDownloader> idleDownloaders = new LinkedList<>();
        for (WorkDownloader downloader : downloaders.values()) {
            if (!downloader.isRunning()) {
                idleDownloaders.add(downloader);
            }
        }

        // Running downloaders are those not idle, and the two-slot limit minus that count gives
        // the free slots. Example: 3 entries with 1 idle means 2 are running, so nothing starts; 4
        // entries all idle means the first 2 popped are started and the other 2 keep waiting.
        int freeSlots = 2 - (noDownloaders - idleDownloaders.size());
        while (freeSlots > 0 && idleDownloaders.size() > 0) {
            idleDownloaders.pop().start();
            freeSlots--;
        }
    }

    /**
     * Created lazily; the method is synchronized on the class so concurrent first calls still
     * share one instance.
     */
    public static synchronized WorkContentStore getInstance() {
        if (instance == null) {
            instance = new WorkContentStore();
        }

        return instance;
    }

    /**
     * Creates the content directory as a side effect and throws if it cannot; the work's own
     * folder is only named here, not created.
     */
    private File getWorkDirectory(String workId) throws IOException {
        File contentDirectory = getContentDirectory();
        return new File(contentDirectory, workId);
    }

    /**
     * The notification is cancelled and the deletion tracked before any file work, so both happen
     * even when deletion then fails. Returns false only when an IOException escapes locating or
     * deleting the folder.
     */
    public boolean deleteWork(final String workId) {
        // cancel the notification
        NotificationScheduler.getInstance().cancelNotification(Application.getContext(), workId);

        // analytics
        AnalyticsManager.getInstance().trackWorkDeleted(workId);

        try {
            File deleteDirectory = getWorkDirectory(workId);
            FileUtils.deleteRecursive(deleteDirectory);

            // The subscription entry is dropped only when subscriptions are enabled and the
            // application has a store.
            if (Application.properties.isSubscriptionsEnabled()) {
                SubscriptionStore store = ((Application) Application.getContext()).getSubscriptions();
                if (store != null) {
                    store.removeWork(workId);
                }
            }
            return true;
        } catch (IOException ex) {
            Log.e("ScriptProvider", "deleteWork: failed to delete workId=" + workId);
            return false;
        }
    }

    /**
     * work.json comes from openPlainAsset, so an active downloader is asked before the folder on
     * disk. I/O and Gson parse errors both reach the caller; the reader is closed in finally
     * either way.
     */
    public Work loadWork(String workId) throws IOException {
        InputStreamReader reader = null;
        try {
            InputStream inputStream = openPlainAsset(workId, "work.json");
            reader = new InputStreamReader(inputStream);

            Gson gson = new Gson();
            return gson.fromJson(reader, Work.class);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
            }
        }
    }

    /**
     * If a downloader already exists for the same version, its status is returned and nothing new
     * is started; a different version cancels the old one and replaces it in the map.
     */
    public synchronized DownloadStatus startDownload(final String workId, final String version) {
        WorkDownloader downloader = downloaders.get(workId);
        if (downloader != null) {
            if (version.equals(downloader.version)) {
                return downloader.status;
            }
            downloader.cancel();
        }

        // Stays null when the content directory cannot be created, and the downloader is then
        // built with no current folder.
        File currentFile = null;
        try {
            currentFile = getWorkDirectory(workId);
        } catch (IOException ignored) {
        }

        downloader = new WorkDownloader(
                Application.getContext(),
                workId,
                version,
                currentFile,
                new WorkDownloader.Listener() {
                    @Override
                    public File onComplete(File downloadDirectory) throws IOException {
                        Log.i("ScriptProvider", "onComplete: workId=" + workId);

                        onDownloadComplete(workId, version, downloadDirectory);

                        // The listener methods are not synchronized themselves, so removal takes
                        // the store's lock explicitly to keep the map guarded.
                        synchronized (WorkContentStore.this) {
                            downloaders.remove(workId);
                        }

                        trimDownloaders();

                        return getWorkDirectory(workId);
                    }

                    @Override
                    public void onAborted() {
                        synchronized (WorkContentStore.this) {
                            downloaders.remove(workId);
                        }

                        trimDownloaders();
                    }
                });

        // Overwrites any cancelled downloader for this id; trimDownloaders may start the new one
        // at once.
        downloaders.put(workId, downloader);
        trimDownloaders();

        ReaderStore.getInstance(Application.getContext()).markFinished(workId);

        return downloader.status;
    }

    /**
     * A series with a null works list deletes nothing, and the result of each deleteWork is
     * ignored.
     */
    public void deleteSeriesWorks(Series series) {
        for (Iterator<Work> iterator = CollectionUtils.emptyIfNull(series.works).iterator(); iterator.hasNext();) {
            Work work = iterator.next();
            deleteWork(work.id);
        }
    }

    public InputStream openCoverStream(String workId) throws IOException {
        return openPlainAsset(workId, "cover_landscape.jpg");
    }

    /**
     * The existing folder is deleted before the rename; if the rename then fails, an IOException
     * is thrown and the old content is already gone. The completion notification is posted only
     * after a successful rename.
     */
    private void onDownloadComplete(
            String workId,
            String version,
            File downloadDirectory) throws IOException {
        Log.d("ScriptProvider", "onDownloadComplete: workId=" + workId);

        File workDirectory = getWorkDirectory(workId);
        FileUtils.deleteRecursive(workDirectory);

        if (!downloadDirectory.renameTo(workDirectory)) {
            throw new IOException("failed to rename downloadDirectory to workDirectory");
        }

        NotificationScheduler.getInstance().notifyDownloadComplete(Application.getContext(), workId);
    }

    /**
     * Lives under the app's private files directory and is created on first use; failure to create
     * it throws, which every method that needs a work folder inherits.
     */
    private File getContentDirectory() throws IOException {
        File contentDirectory = new File(Application.getContext().getFilesDir(), "content");
        if (!contentDirectory.exists()) {
            Log.i("ScriptProvider", "getContentDirectory: creating=" + contentDirectory);
            if (!contentDirectory.mkdirs()) {
                Log.e("ScriptProvider", "getContentDirectory: failed to create=" + contentDirectory);
                throw new IOException("failed to create content directory");
            }
        }
        return contentDirectory;
    }

    @Override
    public InputStream openIndexStream(String workId) throws IOException {
        return openAsset(workId, "index.json");
    }

    @Override
    public synchronized DownloadStatus getStatus(String workId) {
        WorkDownloader downloader = downloaders.get(workId);
        if (downloader != null) {
            return downloader.status;
        }

        try {
            File workDirectory = getWorkDirectory(workId);
            if (workDirectory.exists()) {
                return DownloadStatus.DOWNLOADED;
            }
        } catch (IOException ex) {
            Log.e("ScriptProvider", "getStatus: failed", ex);
        }

        return null;
    }

    /**
     * The entry is not removed here; only the listener callbacks remove it.
     */
    public synchronized void cancelDownload(String workId) {
        WorkDownloader downloader = downloaders.get(workId);
        if (downloader != null) {
            downloader.cancel();
        }
    }

    @Override
    public InputStream openAsset(String workId, String name) throws IOException {
        WorkDownloader downloader = null;

        synchronized (this) {
            downloader = downloaders.get(workId);
        }

        if (downloader != null) {
            try {
                return AssetStreams.wrap(downloader.openAsset(name));
            } catch (IOException ex) {
                Log.i("ScriptProvider", "getAsset: have downloader, get from it failed", ex);
            }
        }

        File workDirectory = getWorkDirectory(workId);
        File assetFile = new File(workDirectory, name);
        InputStream inputStream = new FileInputStream(assetFile);

        return AssetStreams.wrap(inputStream);
    }

    /**
     * Same lookup order as openAsset but returns the raw stream without AssetStreams.wrap.
     */
    private InputStream openPlainAsset(String workId, String name) throws IOException {
        WorkDownloader downloader = null;

        synchronized (this) {
            downloader = downloaders.get(workId);
        }

        if (downloader != null) {
            try {
                return downloader.openAsset(name);
            } catch (IOException ex) {
                Log.i("ScriptProvider", "getPlainAsset: have downloader, get from it failed", ex);
            }
        }

        File workDirectory = getWorkDirectory(workId);
        File assetFile = new File(workDirectory, name);
        return new FileInputStream(assetFile);
    }

    /**
     * Checks only the folder on disk, never a running downloader; null means the file is missing
     * or the content directory could not be made.
     */
    public File getAssetFile(String workId, String assetName) {
        File assetFile;
        try {
            File workDirectory = getWorkDirectory(workId);
            assetFile = new File(workDirectory, assetName);
            return assetFile.exists() ? assetFile : null;
        } catch (IOException e) {
            Log.e("ScriptProvider", "getAssetUri: failed", e);
        }
        return null;
    }

    /**
     * Only directories whose names start with "w-" are read, and a parsed work is kept only if its
     * subscriptions list is not empty. Works from readable downloaders are then added without that
     * check. An IOException from the content directory yields an empty list.
     */
    public LinkedList<Work> getWorksOnDevice() {
        LinkedList<Work> works = new LinkedList<>();
        try {
            // iterate over work folders on disk
            File[] files = getContentDirectory().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.getName().startsWith("w-")) {
                        continue;
                    }

                    if (file.isDirectory()) {
                        File workFile = new File(file, "work.json");
                        Work work = readListedWorkFile(workFile);
                        if ((work != null) && (work.subscriptions.isEmpty() == false)) {
                            works.add(work);
                        }
                    }
                }
            }

            // iterate over work download tasks that are running
            synchronized (this) {
                for (Map.Entry<String, WorkDownloader> entry : downloaders.entrySet()) {
                    WorkDownloader downloader = entry.getValue();
                    if (downloader.status.isReadable()) {
                        works.add(downloader.work);
                    }
                }
            }
        } catch (IOException ex) {
            Log.e("ScriptProvider", "getWorksOnDevice: failed", ex);
        }
        return works;
    }


    /**
     * Same scan as getWorksOnDevice without the subscription filter, except that a
     * content-directory failure returns null rather than an empty list, so callers must handle
     * null.
     */
    public LinkedList<Work> getWorks() {
        LinkedList<Work> works = new LinkedList<>();
        try {
            // iterate over work folders on disk
            File[] files = getContentDirectory().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.getName().startsWith("w-")) {
                        continue;
                    }

                    if (file.isDirectory()) {
                        File workFile = new File(file, "work.json");
                        Work work = readListedWorkFile(workFile);
                        if (work != null) {
                            works.add(work);
                        }
                    }
                }
            }

            // iterate over work download tasks that are running
            synchronized (this) {
                for (Map.Entry<String, WorkDownloader> entry : downloaders.entrySet()) {
                    WorkDownloader downloader = entry.getValue();
                    if (downloader.status.isReadable()) {
                        works.add(downloader.work);
                    }
                }
            }
        } catch (IOException ex) {
            Log.e("ScriptProvider", "getWorksOnDevice: failed", ex);
            return null;
        }
        return works;
    }

    /**
     * For the listings: a work file that does not parse leaves its folder out, as one that cannot
     * be read does.
     */
    private static Work readListedWorkFile(File file) {
        try {
            return readWorkFile(file);
        } catch (JsonParseException ex) {
            return null;
        }
    }

    /**
     * I/O failures, including a missing file, are logged and give null, while JsonParseException
     * propagates to the caller, which is why readListedWorkFile catches it.
     */
    public static Work readWorkFile(File file) {
        Gson gson = new Gson();
        InputStreamReader reader = null;
        Work work = null;

        try {
            reader = new InputStreamReader(new FileInputStream(file));
            work = gson.fromJson(reader, Work.class);
        } catch (IOException ex1) {
            Log.e("ScriptProvider", "failed to load work data", ex1);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
            }
        }

        return work;
    }
}
