/*
 * No-op BrowserEventListener: handle ignores each browser event unless a subclass overrides it.
 */
package com.prirarix.jfxcef.web.event.request;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * 浏览器事件适配器
 */
public class BrowserEventAdapter extends BaseEventAdapter implements BrowserEventListener {

    @Override
    public void handle(BrowserEvent browserEvent) {

    }
}
