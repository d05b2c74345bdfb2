/*
 * Turns the native page-load callbacks into JavaFX Worker.State values and the loading-state
 * callback into an event, then passes each to listeners registered for the matching browser.
 * Start, end and error are reported only for the browser's main frame, looked up through CefLib on
 * every call, so sub-frame loads raise no event. Start maps to RUNNING, end to SUCCEEDED, and an
 * error to CANCELLED or FAILED depending on its code. Each dispatch scans a plain HashSet and
 * stops at the first listener that consumes the event.
 */
package com.prirarix.jfxcef.jni.handler;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.web.event.BaseEventAdapter;
import com.prirarix.jfxcef.web.event.load.LoadEvent;
import com.prirarix.jfxcef.web.event.load.LoadEventListener;
import com.prirarix.jfxcef.web.event.load.LoadingStateChangeEvent;
import com.prirarix.jfxcef.web.event.load.LoadingStateChangeEventListener;

import java.util.HashSet;
import java.util.Set;

import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 浏览器加载事件处理器
 *
 */
public class LoadHandler {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadHandler.class);

    /**
     * 页面加载取消
     */
    private static final int ERROR_CODE_ABORT = -3;

    /**
     * 浏览器页面加载事件集合
     */
    private final Set<LoadEventListener> loadEventListeners = new HashSet<>();

    /**
     * 浏览器页面加载状态变更事件集合
     */
    private final Set<LoadingStateChangeEventListener> loadingStateChangeEventListeners = new HashSet<>();

    /**
     * 加载状态修改
     *
     * @param browserId  浏览器id
     * @param isLoading  是否正在加载中
     * @param canGoBack  是否能后退
     * @param canGoForward 是否能前进
     */
    public void onLoadingStateChange(long browserId, boolean isLoading, boolean canGoBack, boolean canGoForward) {
        LOGGER.debug("cef onLoadingStateChange, browserId:{}, isLoading:{}, canGoBack:{}, canGoForward:{}", browserId, isLoading, canGoBack, canGoForward);
        // Loading-state changes are not filtered by frame, unlike the three load callbacks below;
        // each call produces one event carrying all three flags.
        this.fireLoadingStateChangeEvent(browserId, isLoading, canGoBack, canGoForward);
    }

    /**
     * 开始加载
     * 触发状态值{@link javafx.concurrent.Worker.State#RUNNING}
     *
     * @param browserId 浏览器id
     * @param frameId 框架id
     */
    public void onLoadStart(long browserId, long frameId) {
        LOGGER.debug("cef onLoadStart, browserId:{}, frameId:{}", browserId, frameId);
        // The frame id is compared with the browser's current main frame. An iframe starting to
        // load leaves listeners untouched, so they only see the top-level page move to RUNNING.
        if (frameId == CefLib.getMainFrame(browserId)) {
            this.fireLoadEvent(browserId, Worker.State.RUNNING);
        }
    }

    /**
     * 加载结束
     * 触发状态值{@link javafx.concurrent.Worker.State#SUCCEEDED}
     *
     * @param browserId 浏览器id
     * @param frameId 框架id
     */
    public void onLoadEnd(long browserId, long frameId) {
        LOGGER.debug("cef onLoadEnd, browserId:{}, frameId:{}", browserId, frameId);
        // This uses the same main-frame check as onLoadStart, so SUCCEEDED follows only the
        // top-level document and not sub-frames finishing.
        if (frameId == CefLib.getMainFrame(browserId)) {
            this.fireLoadEvent(browserId, Worker.State.SUCCEEDED);
        }
    }

    /**
     * 触发加载异常
     * 中断加载{@code errorCode == {@value #ERROR_CODE_ABORT}}会触发状态值{@link javafx.concurrent.Worker.State#CANCELLED}
     * 其它异常触发状态值{@link javafx.concurrent.Worker.State#FAILED}
     *
     * @param browserId 浏览器id
     * @param frameId 框架id
     * @param errorCode 错误码
     */
    public void onLoadError(long browserId, long frameId, int errorCode) {
        LOGGER.debug("cef onLoadError, browserId:{}, frameId:{}, onLoadError:{}", browserId, frameId, errorCode);
        if (frameId == CefLib.getMainFrame(browserId)) {
            // For example, errorCode -3 gives CANCELLED, while any other value, such as -2 or 0,
            // gives FAILED. An error in a sub-frame gives nothing at all.
            if (errorCode == ERROR_CODE_ABORT) {
                this.fireLoadEvent(browserId, Worker.State.CANCELLED);
            } else {
                this.fireLoadEvent(browserId, Worker.State.FAILED);
            }
        }
    }

    /**
     * 添加页面加载事件监听器
     *
     * @param listener 加载事件的监听器
     */
    public void addLoadEventListener(LoadEventListener listener) {
        // Listeners are stored in a HashSet, so registering an equal listener again has no effect
        // and dispatch order is unspecified.
        this.loadEventListeners.add(listener);
    }

    /**
     * 添加页面加载状态变更事件监听器
     *
     * @param listener 加载状态变更事件的监听器
     */
    public void addLoadingStateChangeEventListener(LoadingStateChangeEventListener listener) {
        this.loadingStateChangeEventListeners.add(listener);
    }

    /**
     * 移除页面加载事件监听器
     *
     * @param listener 加载事件的监听器
     */
    public void removeLoadEventListener(LoadEventListener listener) {
        this.loadEventListeners.remove(listener);
    }

    /**
     * 移除页面加载状态变更事件监听器
     *
     * @param listener 加载状态变更事件的监听器
     */
    public void removeLoadingStateChangeEventListener(LoadingStateChangeEventListener listener) {
        this.loadingStateChangeEventListeners.remove(listener);
    }

    /**
     * 移除所有监听器
     */
    public void removeAllListeners() {
        // Clears both sets. The handler stays usable, and later callbacks reach no listener until
        // new ones are added.
        this.loadEventListeners.clear();
        this.loadingStateChangeEventListeners.clear();
    }

    /**
     * 触发页面加载事件
     *
     * @param browserId 浏览器id
     * @param state 更改后的状态
     */
    private void fireLoadEvent(long browserId, Worker.State state) {
        // One event object is built per call and shared by all matching listeners, so a listener
        // that sets consumed stops delivery to the rest.
        LoadEvent loadEvent = new LoadEvent(this, state);
        loadEvent.setBrowserId(browserId);

        for (LoadEventListener listener : this.loadEventListeners) {
            // Only BaseEventAdapter listeners can be matched by browser id; a plain
            // LoadEventListener implementation can be registered but is never called.
            if (!(listener instanceof BaseEventAdapter)) {
                continue;
            }
            BaseEventAdapter loadEventAdapter = (BaseEventAdapter) listener;
            // The event is delivered when the adapter is bound to this browser id, or when its
            // accept method takes the id.
            if (loadEventAdapter.getBrowserId() == browserId || loadEventAdapter.accept(browserId)) {
                listener.handle(loadEvent);
                if (loadEvent.isConsumed()) {
                    break;
                }
            }
        }
    }

    /**
     * 触发加载状态变更事件
     *
     * @param browserId 浏览器id
     * @param isLoading 是否正在加载中
     * @param canGoBack 是否能后退
     * @param canGoForward 是否能前进
     */
    private void fireLoadingStateChangeEvent(long browserId, boolean isLoading, boolean canGoBack, boolean canGoForward) {
        LoadingStateChangeEvent loadingStateChangeEvent = new LoadingStateChangeEvent(this, isLoading, canGoBack, canGoForward);
        loadingStateChangeEvent.setBrowserId(browserId);

        // Follows the same filter and stop-on-consume rule as fireLoadEvent; the three flags reach
        // listeners exactly as the native side passed them.
        for (LoadingStateChangeEventListener listener : this.loadingStateChangeEventListeners) {
            if (!(listener instanceof BaseEventAdapter)) {
                continue;
            }
            BaseEventAdapter loadingStateChangeEventAdapter = (BaseEventAdapter) listener;
            if (loadingStateChangeEventAdapter.getBrowserId() == browserId || loadingStateChangeEventAdapter.accept(browserId)) {
                listener.handle(loadingStateChangeEvent);
                if (loadingStateChangeEvent.isConsumed()) {
                    break;
                }
            }
        }
    }
}
