/*
 * Event carrying the ID of a canceled Java query, on top of BaseEvent's source, consumed flag and
 * browser ID.
 */
package com.prirarix.jfxcef.web.event.js;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * @className: JavaQueryCanceledEvent
 */
public class JavaQueryCanceledEvent extends BaseEvent {

    private long queryId;

    public JavaQueryCanceledEvent(Object source, long queryId) {
        super(source);
        this.queryId = queryId;
    }

    public long getQueryId() {
        return queryId;
    }

    public void setQueryId(long queryId) {
        this.queryId = queryId;
    }
}
