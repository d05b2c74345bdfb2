/*
 * Contract for canceled-query events, delivered through one handle method.
 */
package com.prirarix.jfxcef.web.event.js;

import java.util.EventListener;

/**
 * @className: JavaQueryCanceledEventListener
 */
public interface JavaQueryCanceledEventListener extends EventListener {

    void handle(JavaQueryCanceledEvent event);
}
