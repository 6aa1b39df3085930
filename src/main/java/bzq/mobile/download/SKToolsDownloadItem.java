/*
 * Holds one map package of the download queue: its code, its ordered files, its folder, a state
 * from the byte constants, the step it reached and the bytes downloaded over all steps.
 * SKToolsDownloadManager's download thread writes the state, the step and the byte count while
 * other threads read them, so those three fields are volatile.
 */
package bzq.mobile.download;

import java.util.List;

/**
 * One entry of the download queue: a resource code, its files (the steps, fetched in order into the
 * download folder), how far it got and its state.
 */
public class SKToolsDownloadItem {

    /**
     * The manager's reset sets NOT_QUEUED. Its download sets DOWNLOADING, then DOWNLOADED, or
     * PAUSED after a pause or a failure. Its install sets INSTALLING, then INSTALLED.
     */
    public static final byte NOT_QUEUED = 0;
    public static final byte QUEUED = 1;
    public static final byte DOWNLOADING = 2;
    public static final byte PAUSED = 3;
    public static final byte DOWNLOADED = 4;
    public static final byte INSTALLING = 5;
    public static final byte INSTALLED = 6;

    /** One file of an item: where it comes from, where it goes and its size in bytes. */
    public static class Step {
        public final String url;
        public final String destinationPath;
        /**
         * The expected length: a file already at least this long counts as complete, and no
         * request is made for it.
         */
        public final long size;

        public Step(String url, String destinationPath, long size) {
            this.url = url;
            this.destinationPath = destinationPath;
            this.size = size;
        }
    }

    private final String itemCode;
    private final List<Step> steps;
    private final String downloadPath;
    private volatile byte downloadState;
    /**
     * A total over all steps, not just the current file. Finished steps count at their listed
     * size, so with steps of 40 and 60 bytes and 10 bytes of the second file, this is 50.
     */
    private volatile long noDownloadedBytes;
    /**
     * Starts at 0, since the constructor leaves it unset. The manager skips every step below it
     * and sets it with a byte cast, so it holds indexes up to 127.
     */
    private volatile byte currentStepIndex;

    public SKToolsDownloadItem(String itemCode, List<Step> steps, String downloadPath, byte downloadState,
                               long noDownloadedBytes) {
        this.itemCode = itemCode;
        this.steps = steps;
        this.downloadPath = downloadPath;
        this.downloadState = downloadState;
        this.noDownloadedBytes = noDownloadedBytes;
    }

    public String getItemCode() {
        return itemCode;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public byte getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(byte downloadState) {
        this.downloadState = downloadState;
    }

    public long getNoDownloadedBytes() {
        return noDownloadedBytes;
    }

    public void setNoDownloadedBytes(long noDownloadedBytes) {
        this.noDownloadedBytes = noDownloadedBytes;
    }

    public byte getCurrentStepIndex() {
        return currentStepIndex;
    }

    public void setCurrentStepIndex(byte currentStepIndex) {
        this.currentStepIndex = currentStepIndex;
    }

    @Override
    public String toString() {
        return "SKToolsDownloadItem{" + itemCode + ", state " + downloadState + ", step " + currentStepIndex
                + ", " + noDownloadedBytes + " bytes}";
    }
}
