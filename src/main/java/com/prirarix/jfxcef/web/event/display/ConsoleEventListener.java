package com.prirarix.jfxcef.web.event.display;

import java.util.EventListener;

/**
 * @className: ConsoleEventListener
 * @description: 控制台事件
 */
public interface ConsoleEventListener extends EventListener {

    /**
     * <p>处理控制台接口</p>
     *
     * @param event 控制台事件对象
     */
    void handle(ConsoleEvent event);
}
