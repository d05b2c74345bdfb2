package com.prirarix.jfxcef.web.event.render;

import java.util.EventListener;

/**
 * 启动拖放事件监听器
 */
public interface StartDraggingEventListener extends EventListener {

    /**
     * 处理启动拖放事件
     *
     * @param event 启动拖放事件
     */
    void handle(StartDraggingEvent event);
}
