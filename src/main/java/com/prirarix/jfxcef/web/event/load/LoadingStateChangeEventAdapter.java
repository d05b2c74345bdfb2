/*
 * Empty loading-state listener; subclasses override handle, and accept, which otherwise answers
 * false for every browser ID.
 */
package com.prirarix.jfxcef.web.event.load;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: LoadingStateChangeEventAdapter
 */
public class LoadingStateChangeEventAdapter extends BaseEventAdapter implements LoadingStateChangeEventListener {
    @Override
    public void handle(LoadingStateChangeEvent event) {

    }
}
