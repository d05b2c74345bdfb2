/*
 * Empty after-created listener; override handle to react, and override accept, which is inherited
 * and returns false.
 */
package com.prirarix.jfxcef.web.event.lifespan;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: AfterCreatedEventAdapter
 */
public class AfterCreatedEventAdapter extends BaseEventAdapter implements AfterCreatedEventListener {
    @Override
    public void handle(AfterCreatedEvent event) {

    }
}
