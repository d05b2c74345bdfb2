/*
 * No-op load listener; handle is empty, and the inherited accept returns false.
 */
package com.prirarix.jfxcef.web.event.load;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: LoadEventAdapter
 */
public class LoadEventAdapter extends BaseEventAdapter implements LoadEventListener {
    @Override
    public void handle(LoadEvent event) {

    }
}
