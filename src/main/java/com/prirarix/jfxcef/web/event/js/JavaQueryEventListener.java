/*
 * Contract for Java queries, passed to implementers through the single handle method.
 */
package com.prirarix.jfxcef.web.event.js;

import java.util.EventListener;

/**
 * @className: JavaQueryEventListener
 * @description: Java和Js通信接口
 */
public interface JavaQueryEventListener extends EventListener {

    void handle(JavaQueryEvent event);
}
