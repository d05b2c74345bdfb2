package com.prirarix.jfxcef.web.interfaces;

import com.prirarix.jfxcef.web.ChromeWebEngine;

import javafx.scene.Cursor;

/**
 * ChromeWebView的接口
 * 用于给子类提供接口
 */
public interface IChromeWebView {
    /**
     * 获取浏览器id
     *
     * @return 获取浏览器id
     */
    long getBrowserId();

    /**
     * 获取缩放比例
     *
     * @return 缩放比例
     */
    double getZoom();


    /**
     * 设置鼠标的样式
     *
     * @param cursor 鼠标的样式
     */
    void setCursor(Cursor cursor);

    /**
     * 获取web的引擎对象
     *
     * @return ChromeWebEngine WEB的引擎对象
     */
    ChromeWebEngine getEngine();
}
