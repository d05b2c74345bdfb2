package com.prirarix.jfxcef.web.event.downlaad;

import com.prirarix.jfxcef.jni.DownloadItem;

/**
 * @className: InternalDownloadHandler
 * @description: 内部下载
 */
public class InternalDownloadHandler {

    /**
     * Returns true for every item by default. Override this to decide per download item.
     * onInternalDownload below does nothing by default.
     */
    public boolean onDownloadUpdated(DownloadItem downloadItem) {
        return true;
    }

    /**
     * <p>内部下载</p>
     *
     * @param browserId  浏览器ID
     * @param downloadId 下载ID
     * @param filePath   文件路径
     */
    public void onInternalDownload(long browserId, long downloadId, String filePath) {

    }
}
