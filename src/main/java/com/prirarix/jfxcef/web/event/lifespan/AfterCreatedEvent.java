/*
 * Marker event with no payload beyond BaseEvent's source, consumed flag and browser ID.
 */
package com.prirarix.jfxcef.web.event.lifespan;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * @className: AfterCreatedEvent
 */
public class AfterCreatedEvent extends BaseEvent {

    public AfterCreatedEvent(Object source) {
        super(source);
    }
}
