/*
 * Contract for title-change events, received through one handle method.
 */
package com.prirarix.jfxcef.web.event.display;

import java.util.EventListener;

/**
 * @className: TitleChangeEventListener
 */
public interface TitleChangeEventListener extends EventListener {
    void handle(TitleChangeEvent event);
}
