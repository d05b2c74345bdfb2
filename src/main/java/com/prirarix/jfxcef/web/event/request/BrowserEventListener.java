package com.prirarix.jfxcef.web.event.request;

import java.util.EventListener;

/**
 * 浏览器事件监听器
 */
public interface BrowserEventListener extends EventListener {

    /**
     * 处理浏览器事件
     *
     * @param event 浏览器事件
     */
    void handle(BrowserEvent event);
}
