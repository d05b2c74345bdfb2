/*
 * Immutable event that carries a browser's new page title, passing its source on to BaseEvent.
 */
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * 标题变更事件
 */
public class TitleChangeEvent extends BaseEvent {

    private final String title;

    public TitleChangeEvent(Object source, String title) {
        super(source);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
