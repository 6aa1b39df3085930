package bzq.mobile.download.database;

import bzq.mobile.download.SKToolsDownloadItem;

/**
 * Something the download manager can fetch: a code, where its files go, how far it got and its state
 * (the SKToolsDownloadItem states: 0 not queued, 1 queued, 2 downloading, 3 paused, 4 downloaded,
 * 5 installing, 6 installed).
 */
public abstract class DownloadResource {

    protected String code;

    protected byte downloadState;

    protected long noDownloadedBytes;

    protected String downloadPath;

    public String getCode() {
        return code;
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

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /** A queue entry for this resource, with its files as steps. */
    public abstract SKToolsDownloadItem toDownloadItem();
}
