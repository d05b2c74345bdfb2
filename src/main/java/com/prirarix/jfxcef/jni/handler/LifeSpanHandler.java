/*
 * Receives the native browser's popup and after-created callbacks for any browser id, wraps each
 * in an event tagged with that id, and hands it to registered listeners. Listeners sit in two
 * HashSets. Only adapter instances are considered, and one gets the event when its own browser id
 * equals the caller's or its accept method takes the id. Dispatch stops at the first listener that
 * marks the event consumed. For popups, the consumed flag and the window disposition together
 * decide whether the native side may open a new window.
 */
package com.prirarix.jfxcef.jni.handler;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.web.event.BaseEventAdapter;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEvent;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEventAdapter;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEventListener;
import com.prirarix.jfxcef.web.event.lifespan.PopupEvent;
import com.prirarix.jfxcef.web.event.lifespan.PopupEventAdapter;
import com.prirarix.jfxcef.web.event.lifespan.PopupEventListener;
import com.prirarix.jfxcef.web.event.lifespan.WindowOpenDisposition;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生命周期事件处理器
 *
 */
public class LifeSpanHandler {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LifeSpanHandler.class);

    /**
     * 页面打开事件集合
     */
    private final Set<PopupEventListener> popupEventListeners = new HashSet<>();

    /**
     * 页面创建完成事件集合
     */
    private final Set<AfterCreatedEventListener> afterCreatedEventListeners = new HashSet<>();

    /**
     * 页面打开事件回调
     *
     * @param browserId             浏览器
     * @param windowOpenDispositionId 窗口打开方式
     * @param url                   需要跳转的url
     * @return true表示不能打开弹窗 false表示弹窗
     */
    public boolean onBeforePopup(long browserId, int windowOpenDispositionId, String url) {
        // Returns true when the popup must not open, either because a listener consumed it or
        // because the url was loaded into this browser instead; false lets the native popup go
        // ahead.
        LOGGER.debug("cef onBeforePopup, browserId:{}, windowOpenDisposition:{}, url:{}", browserId, windowOpenDispositionId, url);
        return this.firePopupEvent(browserId, windowOpenDispositionId, url);
    }

    /**
     * 浏览创建成功回调
     *
     * @param browserId 浏览器id
     */
    public void onAfterCreated(long browserId) {
        this.fireAfterCreatedEvent(browserId);
    }

    /**
     * 添加页面打开事件监听器
     *
     * @param listener 监听器
     */
    public void addPopupEventListener(PopupEventListener listener) {
        // Listeners are kept in a HashSet, so adding an equal listener twice keeps one copy, and
        // dispatch order does not follow registration order.
        this.popupEventListeners.add(listener);
    }

    /**
     * 移除页面打开事件监听器
     *
     * @param listener 监听器
     */
    public void removePopupEventListener(PopupEventListener listener) {
        this.popupEventListeners.remove(listener);
    }

    /**
     * 添加页面创建完成事件监听器
     *
     * @param listener 监听器
     */
    public void addAfterCreatedEventListener(AfterCreatedEventListener listener) {
        this.afterCreatedEventListeners.add(listener);
    }

    /**
     * 移除页面创建完成事件监听器
     *
     * @param listener 监听器
     */
    public void removeAfterCreatedEventListener(AfterCreatedEventListener listener) {
        this.afterCreatedEventListeners.remove(listener);
    }

    /**
     * 移除所有监听器
     */
    public void removeAllListeners() {
        this.popupEventListeners.clear();
        this.afterCreatedEventListeners.clear();
    }

    /**
     * 触发页面打开事件
     *
     * @param browserId             浏览器
     * @param windowOpenDispositionId 窗口打开方式
     * @param url                   需要跳转的url
     * @return true表示不能打开弹窗 false表示弹窗
     */
    private boolean firePopupEvent(long browserId, int windowOpenDispositionId, String url) {
        // The raw id from the native side is turned into the enum once and reused both for the
        // event and for the fallback choice below.
        WindowOpenDisposition windowOpenDisposition = WindowOpenDisposition.get(windowOpenDispositionId);
        PopupEvent popupEvent = new PopupEvent(this, windowOpenDisposition, url);
        popupEvent.setBrowserId(browserId);

        boolean isConsumed = false;
        for (PopupEventListener listener : this.popupEventListeners) {
            // Listeners that are not popup adapters are skipped without notice, because the
            // browser-id filter below needs getBrowserId and accept from the adapter.
            if (!(listener instanceof PopupEventAdapter)) {
                continue;
            }
            BaseEventAdapter popupEventAdapter = (BaseEventAdapter) listener;
            // An adapter bound to this browser id gets the event directly; otherwise accept
            // decides, so one adapter can serve several browsers.
            if (popupEventAdapter.getBrowserId() == browserId || popupEventAdapter.accept(browserId)) {
                listener.handle(popupEvent);
                // Only the last handled listener's answer counts, and a consumed event ends the
                // loop, so later listeners never see it.
                isConsumed = popupEvent.isConsumed();
                if (isConsumed) {
                    break;
                }
            }
        }
        // With no consumer, background tab, popup, new window and singleton tab return false so
        // the native side opens the window. Any other disposition, such as the current tab, loads
        // the url into this same browser and returns true to block the popup.
        if (!isConsumed) {
            if (windowOpenDisposition == WindowOpenDisposition.NEW_BACKGROUND_TAB ||
                    windowOpenDisposition == WindowOpenDisposition.NEW_POPUP ||
                    windowOpenDisposition == WindowOpenDisposition.NEW_WINDOW ||
                    windowOpenDisposition == WindowOpenDisposition.SINGLETON_TAB) {
                return false;
            } else {
                CefLib.loadUrl(browserId, url);
                return true;
            }
        }
        return isConsumed;
    }

    /**
     * 触发页面创建完成事件
     *
     * @param browserId 浏览器id
     */
    private void fireAfterCreatedEvent(long browserId) {
        AfterCreatedEvent afterCreatedEvent = new AfterCreatedEvent(this);
        afterCreatedEvent.setBrowserId(browserId);

        // Uses the same adapter filter and browser-id match as popups, but has no fallback: with
        // no matching listener the callback does nothing.
        for (AfterCreatedEventListener listener : this.afterCreatedEventListeners) {
            if (!(listener instanceof AfterCreatedEventAdapter)) {
                continue;
            }
            BaseEventAdapter afterCreatedEventAdapter = (BaseEventAdapter) listener;
            if (afterCreatedEventAdapter.getBrowserId() == browserId || afterCreatedEventAdapter.accept(browserId)) {
                listener.handle(afterCreatedEvent);
                if (afterCreatedEvent.isConsumed()) {
                    break;
                }
            }
        }
    }
}
