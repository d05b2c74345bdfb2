/*
 * Contract for loading-state changes, passed to implementers through one handle method.
 */
package com.prirarix.jfxcef.web.event.load;

import java.util.EventListener;

/**
 * @className: LoadingStateChangeEventListener
 * @description: 加载状态改变事件
 */
public interface LoadingStateChangeEventListener extends EventListener {

    void handle(LoadingStateChangeEvent event);
}
