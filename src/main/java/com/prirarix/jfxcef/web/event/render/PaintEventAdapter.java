/*
 * No-op PaintEventListener: handle ignores each paint event unless a subclass overrides it.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * 画像适配器
 */
public class PaintEventAdapter extends BaseEventAdapter implements PaintEventListener {

    @Override
    public void handle(PaintEvent event) {

    }
}
