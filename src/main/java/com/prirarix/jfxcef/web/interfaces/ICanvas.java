package com.prirarix.jfxcef.web.interfaces;

import com.prirarix.jfxcef.web.event.render.PaintEvent;

/**
 * 画布
 */
public interface ICanvas {

    /**
     * 处理画像事件
     */
    void handlePaintEvent(PaintEvent event);

    /**
     * 释放资源
     */
    void dispose();
}
