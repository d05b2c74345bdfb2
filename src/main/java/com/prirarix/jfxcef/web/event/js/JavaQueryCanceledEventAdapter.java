/*
 * Blank canceled-query listener; subclasses override handle, and accept, which is inherited and
 * returns false.
 */
package com.prirarix.jfxcef.web.event.js;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: JavaQueryCanceledEventAdapter
 */
public class JavaQueryCanceledEventAdapter extends BaseEventAdapter implements JavaQueryCanceledEventListener {
    @Override
    public void handle(JavaQueryCanceledEvent event) {

    }
}
