/*
 * Immutable event that reports whether a browser's popup is being shown or hidden, with the flag
 * fixed at construction.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * 弹出框显示事件
 */
public class PopupShowEvent extends BaseEvent {

    private final boolean isShow;

    public PopupShowEvent(Object source, boolean isShow) {
        super(source);
        this.isShow = isShow;
    }

    public boolean isShow() {
        return isShow;
    }
}
