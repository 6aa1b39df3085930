/*
 * Downloads and installs offline map packages for a single lazily made manager, whose first
 * listener gets every event. startDownload queues items and starts one download thread, which runs
 * runQueue. runQueue takes the head of the queue, fetches its files through download, installs it,
 * and stops when the queue is empty or a pause, cancel-all or failure ends it. Pause and cancel
 * calls on other threads only set flags under the manager's lock. download reads them through
 * request after each read, so the thread itself tidies up. reset deletes an item's files and its
 * progress.
 */
package bzq.mobile.download;

import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Downloads offline map packages: one download thread works through the queue; each item's files are
 * fetched over HTTP into its download folder (a partial file goes on with a Range request), then the
 * package is installed through the maps SDK's package manager. Pause and cancel requests are taken
 * between two reads. Every change goes to the one listener.
 */
public class SKToolsDownloadManager {

    /**
     * The outcomes request can give; download also returns -1 after a failure it has already
     * reported.
     */
    private static final int GO = 0, PAUSE = 1, CANCEL = 2, CANCEL_ALL = 3;

    private static SKToolsDownloadManager instance;

    private final SKToolsDownloadListener listener;

    /** The head is the item being downloaded while the thread runs. */
    private final LinkedList<SKToolsDownloadItem> queue = new LinkedList<>();

    /**
     * Non-null exactly while a download thread runs; it also serves as the running flag for the
     * public methods.
     */
    private Thread downloadThread;

    /**
     * The three request flags are read by request on the download thread and cleared by endThread
     * and by startDownload.
     */
    private boolean pauseRequested;

    private boolean cancelAllRequested;

    private String cancelRequestedCode;

    private SKToolsDownloadManager(SKToolsDownloadListener listener) {
        this.listener = listener;
    }

    /** The listener of the first call gets the events. */
    public static synchronized SKToolsDownloadManager getInstance(SKToolsDownloadListener listener) {
        // A listener passed to a later call is ignored.
        if (instance == null) {
            instance = new SKToolsDownloadManager(listener);
        }
        return instance;
    }

    /** Queues the items not queued yet and starts the download thread if it isn't running. */
    public synchronized void startDownload(List<SKToolsDownloadItem> downloadItems) {
        for (SKToolsDownloadItem item : downloadItems) {
            // Items are matched by code, so an item already queued, even a different object, is
            // not added twice.
            if (find(item.getItemCode()) == null) {
                queue.add(item);
            }
        }
        if (downloadThread == null && !queue.isEmpty()) {
            // Clears requests left from an earlier thread, so that they can't stop the new one.
            pauseRequested = false;
            cancelAllRequested = false;
            cancelRequestedCode = null;
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runQueue();
                }
            }, "map-download");
            downloadThread.start();
        }
    }

    public synchronized boolean isDownloadProcessRunning() {
        return downloadThread != null;
    }

    /** The thread stops after its current read; the item keeps its place and its files. */
    public synchronized void pauseDownloadThread() {
        if (downloadThread != null) {
            pauseRequested = true;
        }
    }

    /**
     * @return false if no queued item has this code
     */
    public boolean cancelDownload(String code) {
        SKToolsDownloadItem waiting;
        synchronized (this) {
            waiting = find(code);
            if (waiting == null) {
                return false;
            }
            // The item being downloaded is only flagged: the download thread sees the flag at its
            // next check, deletes the files and reports the cancel. Any other item is dropped
            // here, and reset and the listener run outside the lock.
            if (downloadThread != null && waiting == queue.peek()) {
                cancelRequestedCode = code;
                return true;
            }
            queue.remove(waiting);
        }
        reset(waiting);
        listener.onDownloadCancelled(code);
        return true;
    }

    /**
     * @return false if no download was running (the queue is then emptied here, without events)
     */
    public boolean cancelAllDownloads() {
        List<SKToolsDownloadItem> dropped;
        synchronized (this) {
            // While a thread runs, it empties the queue and sends onAllDownloadsCancelled itself.
            if (downloadThread != null) {
                cancelAllRequested = true;
                return true;
            }
            dropped = new ArrayList<>(queue);
            queue.clear();
        }
        for (SKToolsDownloadItem item : dropped) {
            reset(item);
        }
        return false;
    }

    private SKToolsDownloadItem find(String code) {
        for (SKToolsDownloadItem item : queue) {
            if (item.getItemCode().equals(code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Cancel-all wins over a cancel of this item, and that wins over a pause.
     */
    private synchronized int request(SKToolsDownloadItem item) {
        if (cancelAllRequested) {
            return CANCEL_ALL;
        }
        if (item.getItemCode().equals(cancelRequestedCode)) {
            return CANCEL;
        }
        return pauseRequested ? PAUSE : GO;
    }

    private synchronized void endThread() {
        downloadThread = null;
        pauseRequested = false;
        cancelAllRequested = false;
        cancelRequestedCode = null;
    }

    private void runQueue() {
        while (true) {
            SKToolsDownloadItem item;
            synchronized (this) {
                // peek, not poll: the item stays at the head during its download, so
                // cancelDownload can find it and recognise it as the running one.
                item = queue.peek();
                if (item == null) {
                    // Cleared under the same lock as the empty check. A concurrent startDownload
                    // either adds its items before the check, and they are run, or sees null and
                    // starts a new thread.
                    downloadThread = null;
                    return;
                }
            }
            int outcome = download(item);
            // A cancelled item is reset and reported, then the loop goes on with the next queued
            // item.
            if (outcome == CANCEL) {
                synchronized (this) {
                    queue.remove(item);
                    cancelRequestedCode = null;
                }
                reset(item);
                listener.onDownloadCancelled(item.getItemCode());
            } else if (outcome == CANCEL_ALL) {
                List<SKToolsDownloadItem> dropped;
                synchronized (this) {
                    dropped = new ArrayList<>(queue);
                    queue.clear();
                }
                for (SKToolsDownloadItem queued : dropped) {
                    reset(queued);
                }
                endThread();
                listener.onAllDownloadsCancelled();
                return;
            } else if (outcome == PAUSE) {
                // A paused item keeps its place at the head, its files and its step index, so the
                // next startDownload resumes from the partial file.
                item.setDownloadState(SKToolsDownloadItem.PAUSED);
                endThread();
                listener.onDownloadPaused(item);
                return;
            } else if (outcome != GO) {
                // a failure already told the listener
                endThread();
                return;
            } else {
                // Taken off the queue before installing, so a later startDownload can queue the
                // same code again.
                synchronized (this) {
                    queue.remove(item);
                }
                install(item);
            }
        }
    }

    /**
     * @return GO when every file is there, PAUSE/CANCEL/CANCEL_ALL when asked, -1 after a failure
     */
    private int download(SKToolsDownloadItem item) {
        item.setDownloadState(SKToolsDownloadItem.DOWNLOADING);
        listener.onDownloadProgress(item);
        List<SKToolsDownloadItem.Step> steps = item.getSteps();
        long total = 0;
        for (SKToolsDownloadItem.Step step : steps) {
            // For example, steps of 40 MB and 60 MB with 30 MB already downloaded need 70 MB of
            // usable space in the folder.
            total += step.size;
        }
        File folder = new File(item.getDownloadPath());
        folder.mkdirs();
        if (folder.getUsableSpace() < total - item.getNoDownloadedBytes()) {
            item.setDownloadState(SKToolsDownloadItem.PAUSED);
            listener.onNotEnoughMemoryOnCurrentStorage(item);
            return -1;
        }
        long before = 0;
        for (int i = 0; i < steps.size(); i++) {
            SKToolsDownloadItem.Step step = steps.get(i);
            // Steps before the saved index are not checked again; their listed sizes go into
            // before, the byte count of finished steps.
            if (i < item.getCurrentStepIndex()) {
                before += step.size;
                continue;
            }
            item.setCurrentStepIndex((byte) i);
            // Checked before any request too, so a pause asked for between two files opens no new
            // connection.
            int request = request(item);
            if (request != GO) {
                return request;
            }
            File file = new File(step.destinationPath);
            long have = file.length();
            // A file as long as its step, or longer, is taken as done with no request.
            if (have < step.size) {
                boolean responseReceived = false;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(step.url).openConnection();
                    if (have > 0) {
                        // Resumes where the partial file ends: with 1000 bytes on disk the request
                        // asks for bytes=1000- and expects 206.
                        connection.setRequestProperty("Range", "bytes=" + have + "-");
                    }
                    int status = connection.getResponseCode();
                    responseReceived = true;
                    if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException("HTTP " + status + " for " + step.url);
                    }
                    if (status == HttpURLConnection.HTTP_OK) {
                        // A 200 means the server sent the whole file, so counting restarts at 0
                        // and the stream below overwrites the file instead of appending.
                        have = 0;
                    }
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(file, have > 0)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            have += n;
                            // Progress over all steps is the finished steps plus this file's bytes
                            // so far.
                            item.setNoDownloadedBytes(before + have);
                            listener.onDownloadProgress(item);
                            request = request(item);
                            // Returning here leaves the partial file on disk; a pause keeps it for
                            // a Range request, and a cancel leaves its deletion to runQueue.
                            if (request != GO) {
                                return request;
                            }
                        }
                    }
                } catch (IOException e) {
                    item.setDownloadState(SKToolsDownloadItem.PAUSED);
                    // responseReceived is true when the server answered, including with a status
                    // other than 200 or 206, and false when no answer came.
                    listener.onInternetConnectionFailed(item, responseReceived);
                    return -1;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // Counts the step's listed size, not the bytes actually read, so the total at the end
            // equals the sum of all steps.
            before += step.size;
        }
        item.setNoDownloadedBytes(before);
        item.setDownloadState(SKToolsDownloadItem.DOWNLOADED);
        listener.onDownloadProgress(item);
        return GO;
    }

    private void install(SKToolsDownloadItem item) {
        item.setDownloadState(SKToolsDownloadItem.INSTALLING);
        listener.onInstallStarted(item);
        if (SKPackageManager.getInstance().installOfflinePackage(item.getDownloadPath(), item.getItemCode())) {
            item.setDownloadState(SKToolsDownloadItem.INSTALLED);
            listener.onInstallFinished(item);
        } else {
            // A package the maps SDK refuses to install loses its files and is reported as
            // cancelled.
            reset(item);
            listener.onDownloadCancelled(item.getItemCode());
        }
    }

    /** Deletes the item's downloaded files and sets it back to not queued. */
    private static void reset(SKToolsDownloadItem item) {
        for (SKToolsDownloadItem.Step step : item.getSteps()) {
            // Files that are missing are passed over; the result of delete is not checked.
            new File(step.destinationPath).delete();
        }
        item.setDownloadState(SKToolsDownloadItem.NOT_QUEUED);
        item.setNoDownloadedBytes(0);
        item.setCurrentStepIndex((byte) 0);
    }
}
