/*
 * Event holding the drag operations allowed when a drag starts, as an int passed unchanged from
 * constructor to getter unless the setter replaces it.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * 启动拖放事件
 */
public class StartDraggingEvent extends BaseEvent {
    private int allowedOps;

    public StartDraggingEvent(Object source, int allowedOps) {
        super(source);
        this.allowedOps = allowedOps;
    }

    public int getAllowedOps() {
        return allowedOps;
    }

    public void setAllowedOps(int allowedOps) {
        this.allowedOps = allowedOps;
    }
}
