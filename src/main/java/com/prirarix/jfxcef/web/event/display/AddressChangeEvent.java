/*
 * Immutable event that carries a browser's new address, passing its source on to BaseEvent.
 */
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * 地址变更事件
 */
public class AddressChangeEvent extends BaseEvent {

    private final String url;

    public AddressChangeEvent(Object source, String url) {
        super(source);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
