/*
 * No-op ContextMenuEventListener: handle ignores every context menu event unless a subclass
 * overrides it.
 */
package com.prirarix.jfxcef.web.event.menu;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * 上下文菜单事件适配器
 */
public class ContextMenuEventAdapter extends BaseEventAdapter implements ContextMenuEventListener {

    @Override
    public void handle(ContextMenuEvent event) {

    }
}
