/*
 * Do-nothing popup listener; subclasses override handle, and accept if they want events.
 */
package com.prirarix.jfxcef.web.event.lifespan;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: PopupEventAdapter
 */
public class PopupEventAdapter extends BaseEventAdapter implements PopupEventListener {
    @Override
    public void handle(PopupEvent event) {

    }
}
