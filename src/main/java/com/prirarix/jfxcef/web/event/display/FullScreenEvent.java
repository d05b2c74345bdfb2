/*
 * Immutable event that reports whether a browser has entered or left full-screen mode, with the
 * flag fixed at construction.
 */
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * 全屏事件
 */
public class FullScreenEvent extends BaseEvent {

    private final boolean isFullScreen;

    public FullScreenEvent(Object source, boolean isFullScreen) {
        super(source);
        this.isFullScreen = isFullScreen;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }
}
