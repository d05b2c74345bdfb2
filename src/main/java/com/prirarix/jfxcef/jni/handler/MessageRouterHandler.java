/*
 * Routes JavaScript queries from the native message router to Java listeners and reports when the
 * page cancels a pending query. Each query becomes an event carrying its query id and request
 * text. The event goes to adapters whose browser id matches or whose accept method takes the id. A
 * query that no listener consumes is answered at once with a failure through CefLib, so the page
 * is not left waiting; cancellations have no such fallback. The frame id arrives with both
 * callbacks but is only logged.
 */
package com.prirarix.jfxcef.jni.handler;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.web.event.BaseEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEvent;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEventListener;
import com.prirarix.jfxcef.web.event.js.JavaQueryEvent;
import com.prirarix.jfxcef.web.event.js.JavaQueryEventListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * js消息路由处理器
 *
 */
public class MessageRouterHandler {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageRouterHandler.class);

    /**
     * 注册cef的js消息路由事件集合
     */
    private final Set<JavaQueryEventListener> javaQueryEventListeners = new HashSet<>();

    /**
     * 注册cef的js消息路由取消事件集合
     */
    private final Set<JavaQueryCanceledEventListener> javaQueryCanceledEventListeners = new HashSet<>();

    /**
     * 注册cef的js消息路由回调
     *
     * @param browserId 浏览id
     * @param frameId 框架id
     * @param queryId 查询id
     * @param request 请求信息
     */
    public void onQuery(long browserId, long frameId, long queryId, String request) {
        LOGGER.debug("cef onQuery, browserId:{}, frameId:{}, queryId:{}, request:{}", browserId, frameId, queryId, request);
        this.fireJavaQueryEvent(browserId, queryId, request);
    }

    /**
     * 取消注册的的js消息路由回调
     *
     * @param browserId 浏览id
     * @param frameId 框架id
     * @param queryId 查询id
     */
    public void onQueryCanceled(long browserId, long frameId, long queryId) {
        LOGGER.debug("cef onQueryCanceled, browserId:{}, frameId:{}, queryId:{}", browserId, frameId, queryId);
        this.fireJavaQueryCanceledEvent(browserId, queryId);
    }

    /**
     * 添加注册的js消息路由事件监听
     *
     * @param listener 监听器
     */
    public void addJavaQueryEventListener(JavaQueryEventListener listener) {
        // Both listener sets are HashSets, so an equal listener is kept once and delivery order is
        // unspecified.
        this.javaQueryEventListeners.add(listener);
    }

    /**
     * 添加取消注册的js消息路由事件监听
     *
     * @param listener 监听器
     */
    public void addJaveQueryCanceledEventListener(JavaQueryCanceledEventListener listener) {
        this.javaQueryCanceledEventListeners.add(listener);
    }

    /**
     * 移除注册的js消息路由事件监听
     *
     * @param listener 监听器
     */
    public void removeJavaQueryEventListener(JavaQueryEventListener listener) {
        this.javaQueryEventListeners.remove(listener);
    }

    /**
     * 移除取消注册的js消息路由事件监听
     *
     * @param listener 监听器
     */
    public void removeJavaQueryCanceledEventListener(JavaQueryCanceledEventListener listener) {
        this.javaQueryCanceledEventListeners.remove(listener);
    }

    /**
     * 移除所有监听器
     */
    public void removeAllListeners() {
        this.javaQueryEventListeners.clear();
        this.javaQueryCanceledEventListeners.clear();
    }

    /**
     * 触发注册的js消息路由事件
     *
     * @param browserId 浏览id
     * @param queryId 查询id
     * @param request 请求信息
     */
    private void fireJavaQueryEvent(long browserId, long queryId, String request) {
        JavaQueryEvent javaQueryEvent = new JavaQueryEvent(this, queryId, request);
        javaQueryEvent.setBrowserId(browserId);

        // Records whether any listener claimed the query; it stays false if the set is empty or
        // holds no matching adapter.
        boolean isConsumed = false;
        for (JavaQueryEventListener listener : this.javaQueryEventListeners) {
            if (!(listener instanceof BaseEventAdapter)) {
                continue;
            }
            BaseEventAdapter javaQueryEventAdapter = (BaseEventAdapter) listener;
            if (javaQueryEventAdapter.getBrowserId() == browserId || javaQueryEventAdapter.accept(browserId)) {
                listener.handle(javaQueryEvent);
                // A listener that handles the query has to mark it consumed, which ends the loop.
                // Handling without consuming lets the next match see the same request too, and
                // still triggers the failure reply below.
                isConsumed = javaQueryEvent.isConsumed();
                if (isConsumed) {
                    break;
                }
            }
        }

        if (!isConsumed) {
            // The failure carries code -1 and a message ending with the raw request. For example,
            // a request of ping gives the fixed text followed by request:ping.
            CefLib.javaQueryFailure(queryId, -1, "没有找到对应处理程序, request:" + request);
        }

    }

    /**
     * 触发已注册的js消息路由取消事件通知
     *
     * @param browserId 浏览id
     * @param queryId 查询id
     */
    private void fireJavaQueryCanceledEvent(long browserId, long queryId) {
        JavaQueryCanceledEvent javaQueryCanceledEvent = new JavaQueryCanceledEvent(this, queryId);
        javaQueryCanceledEvent.setBrowserId(browserId);

        // A cancellation is only a notice: it follows the same match and stop-on-consume rule, and
        // nothing is sent back to CefLib.
        for (JavaQueryCanceledEventListener listener : this.javaQueryCanceledEventListeners) {
            if (!(listener instanceof BaseEventAdapter)) {
                continue;
            }
            BaseEventAdapter javaQueryCanceledEventAdapter = (BaseEventAdapter) listener;
            if (javaQueryCanceledEventAdapter.getBrowserId() == browserId || javaQueryCanceledEventAdapter.accept(browserId)) {
                listener.handle(javaQueryCanceledEvent);
                if (javaQueryCanceledEvent.isConsumed()) {
                    break;
                }
            }
        }
    }
}
