package com.prirarix.jfxcef.web.event.render;

import java.util.EventListener;

/**
 * 更新拖放鼠标事件监听器
 */
public interface UpdateDragCursorEventListener extends EventListener {

    /**
     * 处理更新拖放鼠标事件事件
     *
     * @param event 更新拖放鼠标事件事件
     */
    void handle(UpdateDragCursorEvent event);
}
