/*
 * Runs one download on its own thread. start spawns the thread, status reports each stage, each
 * page completion and the progress, and cancel can stop the download from any thread. Every file
 * goes through fetch, which counts it and records its name. All page files are read first, so
 * every asset name is known and counted before any asset is downloaded. On success the listener
 * takes the folder; on failure or cancel the folder is deleted and the listener is told.
 */
package com.cyrelor.base.content;

import android.content.Context;

import com.cyrelor.base.content.AssetSource.DownloadStatus;
import com.cyrelor.base.content.AssetSource.DownloadStatus.DownloadState;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.models.Work;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads one work over HTTP into a temporary folder beside its content folder, stage by stage:
 * work.json (with the cover and share images), the script index.json, each page file, then the
 * assets each page names, page by page. Names are relative to the URL that the work script
 * redirected to (the version). Its status reports progress and each completed page; the folder
 * goes to the listener once complete.
 */
public final class WorkDownloader {

    public interface Listener {
        /** Takes the finished folder and returns where its content now lives. */
        File onComplete(File downloadDirectory) throws IOException;

        void onAborted();
    }

    /** Fields of a page that name one of its files. */
    private static final List<String> ASSET_KEYS = Arrays.asList("src", "imageUri", "maskUri",
            "altImageUri", "altMaskUri", "uri", "path", "faceImage1", "faceImage2", "faceImage3",
            "faceImage4", "faceImage5", "faceImage6");

    private static final OkHttpClient client = new OkHttpClient();

    public final String version;
    private static final ObjectMapper mapper = new ObjectMapper();

    public final DownloadStatus status = new DownloadStatus(DownloadState.INITIAL);
    public volatile Work work;

    private final String workId;
    private final Listener listener;
    /** Files fetched, or listed for an earlier page. */
    private final HashSet<String> fetched = new HashSet<>();
    private volatile File directory;
    private volatile boolean running;
    private volatile boolean cancelled;
    private volatile Call call;
    private boolean readable;
    /**
     * done counts the files fetched and total the files expected; progress is their ratio.
     */
    private int done;
    private int total;

    public WorkDownloader(Context context, String workId, String version, File current, Listener listener) {
        this.workId = workId;
        this.version = version;
        this.listener = listener;
        // The temporary folder is a sibling of the current content folder, or sits in the cache
        // when the work has none yet.
        File parent = current != null ? current.getParentFile() : context.getCacheDir();
        this.directory = new File(parent, "download-" + workId);
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        new Thread(this::download, "download-" + workId).start();
    }

    /** A download that has not started yet ends at once; a running one stops at its next file. */
    public void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
        // Before start, nothing else would report the cancel, so it is aborted here. A running
        // download aborts itself when the cancelled call or the next fetch throws.
        if (!running) {
            abort(DownloadState.CANCELED);
        }
    }

    /** Reads a file that this download has already fetched. */
    public InputStream openAsset(String name) throws IOException {
        return new FileInputStream(new File(directory, name));
    }

    private void download() {
        try {
            FileUtils.deleteRecursive(directory);
            // A malformed version URL throws IllegalArgumentException, which ends as ERROR through
            // the RuntimeException catch.
            HttpUrl base = HttpUrl.get(version);
            // Four files are always counted: work.json, the two images and index.json.
            total = 4;
            setState(DownloadState.STARTED);

            setState(DownloadState.WORK);
            work = WorkContentStore.readWorkFile(fetch(base, "work.json", true));
            fetch(base, "cover_landscape.jpg", false);
            fetch(base, "share.jpg", false);

            setState(DownloadState.SCRIPT);
            JsonNode script = mapper.readTree(fetch(base, "index.json", true));
            String firstPage = script.path("firstPage").asText();
            LinkedHashMap<String, JsonNode> pages = new LinkedHashMap<>();
            // Inserting the first page before the loop puts it first in the LinkedHashMap; putting
            // its key again keeps that position, so its files come first. If the script does not
            // list it, its value stays null and it is skipped.
            pages.put(firstPage, null);
            for (Iterator<Map.Entry<String, JsonNode>> it = script.path("pages").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> page = it.next();
                pages.put(page.getKey(), page.getValue());
                // Each page file adds one, e.g. three pages of which two have src make total 6
                // before any assets.
                total += page.getValue().has("src") ? 1 : 0;
            }

            setState(DownloadState.PAGES);
            LinkedHashMap<String, HashSet<String>> assets = new LinkedHashMap<>();
            for (Map.Entry<String, JsonNode> page : pages.entrySet()) {
                HashSet<String> names = new HashSet<>();
                JsonNode entry = page.getValue();
                if (entry == null) {
                    continue;
                }
                collectAssets(entry, names);
                if (entry.has("src")) {
                    collectAssets(mapper.readTree(fetch(base, entry.path("src").asText(), true)), names);
                }
                // A file that an earlier page names comes with that page.
                names.removeAll(fetched);
                fetched.addAll(names);
                // Only names new to the download are counted, so a file shared by pages adds to
                // the total once.
                total += names.size();
                assets.put(page.getKey(), names);
            }

            setState(DownloadState.ASSETS);
            for (Map.Entry<String, HashSet<String>> page : assets.entrySet()) {
                for (String name : page.getValue()) {
                    fetch(base, name, true);
                }
                // Once the first page's files are in, readable stays true for every later update.
                readable |= page.getKey().equals(firstPage);
                // Page observers hear here, after all of that page's files have been fetched.
                status.page(page.getKey()).setComplete();
                setState(DownloadState.ASSETS);
            }

            // The listener may move the folder; later openAsset calls read from the location it
            // returns.
            directory = listener.onComplete(directory);
            setState(DownloadState.COMPLETE);
        } catch (IOException | RuntimeException e) {
            // The cancelled flag decides the state, since a cancelled call surfaces as an ordinary
            // IOException.
            abort(cancelled ? DownloadState.CANCELED : DownloadState.ERROR);
        }
    }

    /** Adds the file names that a page's JSON gives under ASSET_KEYS, at any depth. */
    private static void collectAssets(JsonNode node, HashSet<String> names) {
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            // Only text values count; a key such as src that holds an object is searched by the
            // recursion below instead.
            if (field.getValue().isTextual() && ASSET_KEYS.contains(field.getKey())) {
                names.add(field.getValue().asText());
            }
        }
        for (JsonNode child : node) {
            collectAssets(child, names);
        }
    }

    /**
     * Fetches one file into the download folder. A missing optional file is skipped; any other
     * failure, or a cancel, throws.
     */
    private File fetch(HttpUrl base, String name, boolean required) throws IOException {
        File file = new File(directory, name);
        // resolve returns null for a name that cannot form a URL, which stops the download just as
        // a cancel does.
        HttpUrl url = base.resolve(name);
        if (cancelled || url == null) {
            throw new IOException("download stopped at " + name);
        }
        // Kept in a volatile field so that cancel on another thread can abort this request.
        call = client.newCall(new Request.Builder().url(url).build());
        try (Response response = call.execute()) {
            // A missing optional file writes nothing but is still counted and recorded below.
            if (response.isSuccessful()) {
                file.getParentFile().mkdirs();
                try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    sink.writeAll(response.body().source());
                }
            } else if (required) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
        }
        fetched.add(name);
        done++;
        return file;
    }

    private void setState(DownloadState state) {
        // E.g. done 5 of total 16 reports 0.3125; min keeps progress at most 1, and the guard
        // avoids dividing by zero.
        status.update(state, total > 0 ? Math.min(1f, done / (float) total) : 0, readable);
    }

    private void abort(DownloadState state) {
        // Progress drops to 0 and readable to false only after the folder is deleted and the
        // listener told.
        FileUtils.deleteRecursive(directory);
        listener.onAborted();
        status.update(state, 0, false);
    }
}
