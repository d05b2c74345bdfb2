/*
 * Sets up a browser view on the JavaFX thread: it reads the screen render scale, creates the
 * native browser and engine, adds a plain popup canvas and a CefCanvas, and wires listeners and
 * the context menu. layoutChildren keeps the canvas at the origin and reports the scaled size to
 * the native browser.
 */
package com.prirarix.jfxcef.web.test;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.util.JavaFxUtils;
import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.jfxcef.web.ChromeWebView;
import com.sun.glass.ui.Screen;

import javafx.scene.canvas.Canvas;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网页面板
 */
public class CefWebView extends ChromeWebView {

    private static final Logger LOGGER = LoggerFactory.getLogger(CefWebView.class);

    /**
     * 初始化
     */
    @Override
    public void initialize() {

        JavaFxUtils.checkFxUserThread();
        Pair<Float, Float> renderScale = JavaFxUtils.getScreenRenderScale(Screen.getMainScreen());
        renderScaleX = renderScale.getKey();
        renderScaleY = renderScale.getValue();
        LOGGER.debug("renderScaleX :{} ", renderScaleX);
        LOGGER.debug("renderScaleY :{} ", renderScaleY);
        // The zoom is the larger of the two axis scales, for example 1.5 for scales of 1.25 and
        // 1.5.
        zoom = Math.max(renderScaleX, renderScaleY);

        //初始化浏览器
        browserId = CefLib.createBrowser();

        webEngine = new ChromeWebEngine(this);

        //新建渲染画布
        popupCanvas = new Canvas(200, 200);

        // Starts at 1 by 1; paint events resize its pixel buffer, and layoutChildren grows the
        // node.
        viewCanvas = new CefCanvas(browserId, 1, 1, renderScaleX, renderScaleY);
        getChildren().addAll(popupCanvas, viewCanvas);

        addRenderListeners();
        addContextMenuListener();
        addMouseListeners1();
        addMouseListeners2();
        addDragFromOutListener();
        addKeyListeners();
        createContextMenu();

        String strKeyF12Enabled = System.getProperty("jfxcef.debug.f12", "false");
        // Only the exact property value true enables F12; the default is false.
        isKeyF12Enabled = "true".equals(strKeyF12Enabled);
    }

    /**
     * 布局子节点
     *
     * 当父节点的布局变化则会调用该方法，用于当画布大小改变时候通知浏览器调整大小
     */
    @Override
    public void layoutChildren() {

        int width = (int) getWidth();
        int height = (int) getHeight();
        Canvas canvas = viewCanvas;
        if (canvas != null) {
            if (canvas.getLayoutX() != 0) {
                canvas.setLayoutX(0);
            }
            if (canvas.getLayoutY() != 0) {
                canvas.setLayoutY(0);
            }
            // The canvas only grows here; a smaller view leaves its size unchanged.
            if (canvas.getWidth() < width) {
                canvas.setWidth(width);
            }
            if (canvas.getHeight() < height) {
                canvas.setHeight(height);
            }
        }

        // Physical pixel size, rounded up: a width of 801 at scale 1.25 is 1001.25, which is sent
        // as 1002.
        int scaledWidth = (int) Math.ceil(width * renderScaleX);
        int scaledHeight = (int) Math.ceil(height * renderScaleY);
        CefLib.resize(browserId, scaledWidth, scaledHeight);
    }

}
