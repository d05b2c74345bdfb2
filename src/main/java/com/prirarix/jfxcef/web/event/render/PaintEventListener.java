package com.prirarix.jfxcef.web.event.render;

import java.util.EventListener;

/**
 * 画像事件监听器
 */
public interface PaintEventListener extends EventListener {

    /**
     * 处理画像事件
     *
     * @param event 画像事件
     */
    void handle(PaintEvent event);

}
