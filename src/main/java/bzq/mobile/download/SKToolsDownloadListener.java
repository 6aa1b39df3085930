package bzq.mobile.download;

/**
 * Receives the download manager's events. They come on the download thread (a cancel of a queued
 * item, on the caller's thread).
 */
public interface SKToolsDownloadListener {

    /** The item's state or its count of downloaded bytes changed. */
    void onDownloadProgress(SKToolsDownloadItem currentDownloadItem);

    /** The item was cancelled: its files are deleted and it left the queue. */
    void onDownloadCancelled(String currentDownloadItemCode);

    /** The download thread stopped on request; the item keeps its place and its files. */
    void onDownloadPaused(SKToolsDownloadItem currentDownloadItem);

    /** A file could not be fetched; the download thread stopped, the item keeps its files. */
    void onInternetConnectionFailed(SKToolsDownloadItem currentDownloadItem, boolean responseReceivedFromServer);

    /** Every queued item was cancelled. */
    void onAllDownloadsCancelled();

    /** The download folder has less free space than the item still needs. */
    void onNotEnoughMemoryOnCurrentStorage(SKToolsDownloadItem currentDownloadItem);

    void onInstallStarted(SKToolsDownloadItem currentInstallingItem);

    void onInstallFinished(SKToolsDownloadItem currentInstallingItem);
}
