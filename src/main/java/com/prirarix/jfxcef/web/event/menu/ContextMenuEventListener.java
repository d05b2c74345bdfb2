package com.prirarix.jfxcef.web.event.menu;

import java.util.EventListener;

/**
 * 上下文菜单事件
 */
public interface ContextMenuEventListener extends EventListener {

    /**
     * 处理网页的上下文菜单事件
     *
     * @param event 上下文菜单事件
     */
    void handle(ContextMenuEvent event);
}
