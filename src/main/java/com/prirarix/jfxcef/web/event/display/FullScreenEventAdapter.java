/*
 * Empty full-screen listener built on BaseEventAdapter, so subclasses only override what they
 * need: handle, accept or both.
 */
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: FullScreenEventAdapter
 * @description: 全屏模式实现
 */
public class FullScreenEventAdapter extends BaseEventAdapter implements FullScreenEventListener {

    @Override
    public void handle(FullScreenEvent event) {

    }
}
