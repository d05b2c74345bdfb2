/*
 * Contract for after-created events, delivered through one handle method.
 */
package com.prirarix.jfxcef.web.event.lifespan;

import java.util.EventListener;

/**
 * @className: AfterCreatedEventListener
 * @description: 浏览器创建完成后触发
 */
public interface AfterCreatedEventListener extends EventListener {

    void handle(AfterCreatedEvent event);
}
