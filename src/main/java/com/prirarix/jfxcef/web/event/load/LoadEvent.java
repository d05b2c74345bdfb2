/*
 * Event carrying a JavaFX Worker.State along with BaseEvent's source, consumed flag and browser
 * ID; the state is set at construction and can be replaced with setState.
 */
package com.prirarix.jfxcef.web.event.load;

import com.prirarix.jfxcef.web.event.BaseEvent;

import javafx.concurrent.Worker;

/**
 * @className: LoadEvent
 * @description: 加载事件
 */
public class LoadEvent extends BaseEvent {

    private Worker.State state;

    public LoadEvent(Object source, Worker.State state) {
        super(source);
        this.state = state;
    }

    public Worker.State getState() {
        return state;
    }

    public void setState(Worker.State state) {
        this.state = state;
    }
}
