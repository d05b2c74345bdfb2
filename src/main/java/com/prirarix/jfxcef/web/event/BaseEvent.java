/*
 * Base event that adds a consumed flag and a browser ID to the standard EventObject source; the
 * event subclasses inherit both. The flag starts false until consume or setConsumed changes it,
 * and the browser ID stays 0 until set.
 */
package com.prirarix.jfxcef.web.event;

import java.util.EventObject;

/**
 * @className: BaseEvent
 * @description: 基础事件对象
 */
public class BaseEvent extends EventObject {

    /**
     * 事件是否被消耗
     */
    private boolean consumed;
    /**
     * 浏览器外部ID
     */
    private long browserId;

    public BaseEvent(Object source) {
        super(source);
    }

    /**
     * <p>检查事件是否被消耗</p>
     *
     * @return boolean
     */
    public boolean isConsumed() {
        return consumed;
    }

    /**
     * <p>消耗事件</p>
     *
     */
    public void consume() {
        consumed = true;
    }

    /**
     * <p>设置事件是否被消耗</p>
     *
     * @param consumed 事件是否被消耗
     * @return BaseEvent
     */
    public BaseEvent setConsumed(boolean consumed) {
        // Returns this, like setBrowserId, so the setters can be chained on a new event.
        this.consumed = consumed;
        return this;
    }

    public long getBrowserId() {
        return browserId;
    }

    public BaseEvent setBrowserId(long browserId) {
        this.browserId = browserId;
        return this;
    }
}
