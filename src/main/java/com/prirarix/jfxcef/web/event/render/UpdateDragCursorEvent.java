/*
 * Immutable event that carries the Cursor to show while a drag is under way, fixed at
 * construction.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEvent;

import javafx.scene.Cursor;

/**
 * 更新拖动光标事件
 */
public class UpdateDragCursorEvent extends BaseEvent {

    private final Cursor cursor;

    public UpdateDragCursorEvent(Object source, Cursor cursor) {
        super(source);
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }
}
