/*
 * No-op PopupShowEventListener: handle ignores each popup show event unless a subclass overrides
 * it.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * 显示弹出层事件适配器
 */
public class PopupShowEventAdapter extends BaseEventAdapter implements PopupShowEventListener {
    @Override
    public void handle(PopupShowEvent event) {

    }
}
