/*
 * Immutable event for one console message, holding the level, the text and the line number as
 * given. The level is kept as a raw int and is not mapped to any type.
 */
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * 控制台事件
 */
public class ConsoleEvent extends BaseEvent {

    private final int level;

    private final String message;

    private final int line;

    public ConsoleEvent(Object source, int level, String message, int line) {
        super(source);
        this.level = level;
        this.message = message;
        this.line = line;
    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public int getLine() {
        return line;
    }
}
