/*
 * Do-nothing title-change listener; extend it and override handle, plus accept if events should be
 * received.
 */
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: TitleChangeEventAdapter
 */
public class TitleChangeEventAdapter extends BaseEventAdapter implements TitleChangeEventListener {
    @Override
    public void handle(TitleChangeEvent event) {

    }
}
