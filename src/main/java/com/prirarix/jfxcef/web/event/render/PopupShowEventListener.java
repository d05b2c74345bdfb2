package com.prirarix.jfxcef.web.event.render;

import java.util.EventListener;

/**
 * 显示弹出层事件监听器
 */
public interface PopupShowEventListener extends EventListener {

    /**
     * 显示弹出层事件
     *
     * @param event 弹出层事件事件
     */
    void handle(PopupShowEvent event);
}
