/*
 * No-op query listener; handle ignores the event, and accept stays false unless overridden.
 */
package com.prirarix.jfxcef.web.event.js;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: JavaQueryEventAdapter
 */
public class JavaQueryEventAdapter extends BaseEventAdapter implements JavaQueryEventListener {
    @Override
    public void handle(JavaQueryEvent event) {

    }
}
