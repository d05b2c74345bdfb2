/*
 * Holds the progress of one download: its id, source url, target path, bytes received so far
 * against the expected total, and whether it has finished, as mutable fields behind plain getters
 * and setters.
 */
package com.prirarix.jfxcef.jni;

/**
 * 下载项信息
 */
public class DownloadItem {

    /**
     * The fields are filled through the setters by the native side.
     */
    private long id;
    private String url;
    private String fullPath;
    private long receivedBytes;
    /**
     * No check ties this to receivedBytes, so a caller working out a percentage must handle a
     * total of 0 itself.
     */
    private long totalBytes;
    private boolean complete;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public void setReceivedBytes(long receivedBytes) {
        this.receivedBytes = receivedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
