/*
 * No-op StartDraggingEventListener: handle ignores each start dragging event unless a subclass
 * overrides it.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * 启动拖放事件适配器
 */
public class StartDraggingEventAdapter extends BaseEventAdapter implements StartDraggingEventListener {
    @Override
    public void handle(StartDraggingEvent event) {

    }
}
