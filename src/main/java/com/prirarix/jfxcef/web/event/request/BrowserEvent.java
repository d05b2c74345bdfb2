/*
 * Immutable event that carries the url a browser is about to navigate to. The request handler
 * cancels that navigation when the event is consumed.
 */
package com.prirarix.jfxcef.web.event.request;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * 页面导航事件
 */
public class BrowserEvent extends BaseEvent {

    private final String url;

    public BrowserEvent(Object source, String url) {
        super(source);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
