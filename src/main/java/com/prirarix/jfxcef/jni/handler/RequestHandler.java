/*
 * Lets registered listeners see, and veto, each navigation the browser is about to make.
 * onBeforeBrowse logs the request, then fireBrowseEvent wraps it in a BrowserEvent and offers it
 * to the listeners whose browser filter matches. The first listener that consumes the event stops
 * dispatch, and onBeforeBrowse then returns true.
 */
package com.prirarix.jfxcef.jni.handler;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;
import com.prirarix.jfxcef.web.event.request.BrowserEvent;
import com.prirarix.jfxcef.web.event.request.BrowserEventAdapter;
import com.prirarix.jfxcef.web.event.request.BrowserEventListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestHandler.class);

    /**
     * A HashSet, so adding the same listener twice registers it once and dispatch order is
     * unspecified; the set is iterated directly, so listeners should not be added or removed from
     * inside handle.
     */
    private final Set<BrowserEventListener> browserEventListeners = new HashSet<>();

    /**
     * frameId is only logged; the result depends on browserId and url alone.
     */
    public boolean onBeforeBrowse(long browserId, long frameId, String url) {
        LOGGER.debug("cef OnBeforeBrowse, browserId:{}, frameId:{}, url:{}", browserId, frameId, url);
        return fireBrowseEvent(browserId, url);
    }

    public void addBrowserEventListener(BrowserEventListener listener) {
        browserEventListeners.add(listener);
    }

    public void removeBrowserEventListener(BrowserEventListener listener) {
        browserEventListeners.remove(listener);
    }

    public void removeAllListeners() {
        browserEventListeners.clear();
    }

    private boolean fireBrowseEvent(long browserId, String url) {
        BrowserEvent event = new BrowserEvent(this, url);
        event.setBrowserId(browserId);
        for (BrowserEventListener listener : browserEventListeners) {
            // Only BrowserEventAdapter instances can receive events; any other listener in the set
            // is silently skipped.
            if (!(listener instanceof BrowserEventAdapter)) {
                continue;
            }
            BaseEventAdapter adapter = (BaseEventAdapter) listener;
            // A listener bound to browser 7 gets an event for browser 7 without accept being
            // asked; for browser 9 it gets the event only if accept(9) returns true.
            if (adapter.getBrowserId() != browserId && !adapter.accept(browserId)) {
                continue;
            }
            listener.handle(event);
            // Stops at the first consumer, so later matching listeners never see the event.
            if (event.isConsumed()) {
                return true;
            }
        }
        return false;
    }

}
