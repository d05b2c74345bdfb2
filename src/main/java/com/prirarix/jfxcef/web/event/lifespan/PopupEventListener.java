/*
 * Contract for popup events, received through one handle method.
 */
package com.prirarix.jfxcef.web.event.lifespan;

import java.util.EventListener;

/**
 * @className: PopupEventListener
 * @description: 浏览器弹出窗口事件
 */
public interface PopupEventListener extends EventListener {

    void handle(PopupEvent event);
}
