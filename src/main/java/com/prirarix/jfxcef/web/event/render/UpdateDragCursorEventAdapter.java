/*
 * No-op UpdateDragCursorEventListener: handle ignores each drag cursor update event unless a
 * subclass overrides it.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * 更新拖放鼠标事件适配器
 */
public class UpdateDragCursorEventAdapter extends BaseEventAdapter implements UpdateDragCursorEventListener{
    @Override
    public void handle(UpdateDragCursorEvent event) {

    }
}
