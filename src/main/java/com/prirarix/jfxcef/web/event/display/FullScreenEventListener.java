package com.prirarix.jfxcef.web.event.display;

import java.util.EventListener;

/**
 * @className: FullScreenEventListener
 */
public interface FullScreenEventListener extends EventListener {

    /**
     * <p> 页面内部执行全屏操作会触发</p>
     *
     * @param event 全屏事件对象
     */
    void handle(FullScreenEvent event);
}
