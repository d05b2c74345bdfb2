/*
 * Immutable event for a page that asks to open another window or tab. It carries how the page
 * wants the target opened, as a WindowOpenDisposition, and the target url.
 */
package com.prirarix.jfxcef.web.event.lifespan;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * 页面打开事件
 */
public class PopupEvent extends BaseEvent {

    private final WindowOpenDisposition windowOpenDisposition;

    private final String url;

    public PopupEvent(Object source, WindowOpenDisposition windowOpenDisposition, String url) {
        super(source);
        this.windowOpenDisposition = windowOpenDisposition;
        this.url = url;
    }

    public WindowOpenDisposition getWindowOpenDisposition() {
        return windowOpenDisposition;
    }

    public String getUrl() {
        return url;
    }
}
