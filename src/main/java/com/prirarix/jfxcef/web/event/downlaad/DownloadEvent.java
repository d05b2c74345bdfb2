/*
 * Immutable event for a download that is about to start. It carries the download id, the suggested
 * file name and the url, and listeners consume it to decide through the download handler whether
 * the download goes ahead.
 */
package com.prirarix.jfxcef.web.event.downlaad;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * 下载事件
 */
public class DownloadEvent extends BaseEvent {

    private final long downloadId;

    private final String suggestedName;

    private final String url;

    public DownloadEvent(Object source, long downloadId, String suggestedName, String url) {
        super(source);
        this.downloadId = downloadId;
        this.suggestedName = suggestedName;
        this.url = url;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getSuggestedName() {
        return suggestedName;
    }

    public String getUrl() {
        return url;
    }
}
