/*
 * No-op CursorChangeEventListener: handle ignores each cursor change event unless a subclass
 * overrides it.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * 光标变化事件适配器
 */
public class CursorChangeEventAdapter extends BaseEventAdapter implements CursorChangeEventListener {

    @Override
    public void handle(CursorChangeEvent event) {

    }
}
