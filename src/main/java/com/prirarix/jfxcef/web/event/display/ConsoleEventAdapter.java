/*
 * No-op console listener; handle does nothing, and the inherited accept still answers false for
 * every browser ID.
 */
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: ConsoleEventAdapter
 */
public class ConsoleEventAdapter extends BaseEventAdapter implements ConsoleEventListener {
    @Override
    public void handle(ConsoleEvent event) {

    }
}
