/*
 * Bridges native download callbacks to Java code in two ways. onBeforeDownload builds a
 * DownloadEvent and runs it through registered listeners to get the boolean answer returned to the
 * native side. onDownloadUpdated and onInternalDownload go instead to a single optional
 * InternalDownloadHandler set through the setter. With no internal handler set, updates answer
 * true and internal downloads are ignored.
 */
package com.prirarix.jfxcef.jni.handler;

import com.prirarix.jfxcef.jni.DownloadItem;
import com.prirarix.jfxcef.web.event.BaseEventAdapter;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEvent;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEventAdapter;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEventListener;
import com.prirarix.jfxcef.web.event.downlaad.InternalDownloadHandler;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载句柄
 */
public class DownloadHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadHandler.class);

    private final Set<DownloadEventListener> downloadEventListeners;

    /**
     * Optional; it is null until setInternalDownloadHandler is called, and null again if it is set
     * to null.
     */
    private InternalDownloadHandler internalDownloadHandler;

    public DownloadHandler() {
        this.downloadEventListeners = new HashSet<>();
    }

    /**
     * 下载开始回调
     *
     * @param browserId     浏览器句柄
     * @param downloadId    下载句柄
     * @param suggestedName 文件名
     * @param url           地址
     * @return 是否下载文件
     */
    public boolean onBeforeDownload(final long browserId, final long downloadId, final String suggestedName, final String url) {
        LOGGER.debug("cef onBeforeDownload, browserId:{}, suggestedName:{}, url:{}", browserId, suggestedName, url);
        return fireDownloadEvent(browserId, downloadId, suggestedName, url);
    }

    /**
     * 下载更新回调
     *
     * @param item 下载项
     * @return 回调处理结果，未设置内部下载句柄时返回true
     */
    public boolean onDownloadUpdated(final DownloadItem item) {
        // Read once into a local so the null check and the call use the same reference even if the
        // setter runs in between.
        InternalDownloadHandler handler = internalDownloadHandler;
        if (handler == null) {
            return true;
        }
        return handler.onDownloadUpdated(item);
    }

    /**
     * 内部下载
     *
     * @param browserId  浏览器句柄
     * @param downloadId 下载句柄
     * @param filePath   文件路径
     */
    public void onInternalDownload(final long browserId, final long downloadId, final String filePath) {
        InternalDownloadHandler handler = internalDownloadHandler;
        if (handler == null) {
            return;
        }
        handler.onInternalDownload(browserId, downloadId, filePath);
    }

    public void addDownloadEventListener(DownloadEventListener downloadEventListener) {
        downloadEventListeners.add(downloadEventListener);
    }

    public void removeDownloadEventListener(DownloadEventListener downloadEventListener) {
        downloadEventListeners.remove(downloadEventListener);
    }

    public void removeAllListeners() {
        downloadEventListeners.clear();
    }

    public InternalDownloadHandler getInternalDownloadHandler() {
        return internalDownloadHandler;
    }

    public void setInternalDownloadHandler(InternalDownloadHandler internalDownloadHandler) {
        this.internalDownloadHandler = internalDownloadHandler;
    }

    /**
     * Makes two passes over the same set: first adapters bound to or accepting this browser, then
     * every listener that is not an adapter, with no browser filter. A listener's handle result is
     * returned only when that listener consumes the event.
     */
    private boolean fireDownloadEvent(final long browserId, final long downloadId, final String suggestedName,
            final String url) {
        DownloadEvent event = new DownloadEvent(this, downloadId, suggestedName, url);
        boolean cefReturn;
        event.setBrowserId(browserId);
        for (DownloadEventListener listener : downloadEventListeners) {
            if (!(listener instanceof DownloadEventAdapter)) {
                continue;
            }

            BaseEventAdapter adapter = (BaseEventAdapter) listener;
            if (adapter.getBrowserId() != browserId && !adapter.accept(browserId)) {
                continue;
            }

            // A result from a listener that does not consume the event is discarded; for example,
            // an adapter that returns true without consuming, with no later consumer, ends in
            // false.
            cefReturn = listener.handle(event);
            if (event.isConsumed()) {
                return cefReturn;
            }
        }
        // 处理没有拦截的下载事件
        for (DownloadEventListener listener : downloadEventListeners) {
            // In the second pass, plain listeners see downloads from every browser, but only if no
            // adapter consumed the event first.
            if ((listener instanceof DownloadEventAdapter)) {
                continue;
            }

            cefReturn = listener.handle(event);
            if (event.isConsumed()) {
                return cefReturn;
            }
        }

        // Reached when nothing consumed the event, including when the listener set is empty.
        return false;
    }

}
