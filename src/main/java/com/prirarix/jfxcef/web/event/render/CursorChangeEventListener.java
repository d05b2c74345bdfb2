package com.prirarix.jfxcef.web.event.render;

import java.util.EventListener;

/**
 * 鼠标变化状态事件
 */
public interface CursorChangeEventListener extends EventListener {

    /**
     * 处理鼠标改变事件
     *
     * @param event 鼠标改变事件
     */
    void handle(CursorChangeEvent event);

}
