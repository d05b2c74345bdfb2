/*
 * Immutable event that carries the JavaFX Cursor a browser now wants shown, with its source passed
 * on to BaseEvent.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEvent;

import javafx.scene.Cursor;

/**
 * 光标变化事件
 */
public class CursorChangeEvent extends BaseEvent {

    private final Cursor cursor;

    public CursorChangeEvent(Object source, Cursor cursor) {
        super(source);
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }
}
