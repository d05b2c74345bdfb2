/*
 * Contract for load events, delivered through one handle method.
 */
package com.prirarix.jfxcef.web.event.load;

import java.util.EventListener;

/**
 * @className: LoadEventListener
 * @description: 加载事件
 */
public interface LoadEventListener extends EventListener {

    void handle(LoadEvent event);
}
