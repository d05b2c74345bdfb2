/*
 * Hosts an off-screen browser inside a JavaFX pane: the browser paints into two canvases, and
 * JavaFX mouse, scroll, drag and key input is sent back to it in scaled pixel coordinates.
 * Construction runs initialize on the FX thread, which creates the browser, registers render and
 * context-menu adapters filtered by the browser id, and attaches input handlers. Paint events go
 * either to the popup canvas or to the page canvas, and each one updates lastFrameTime. Layout
 * passes resize the browser to the pane size times the screen render scale. dispose closes the
 * browser, unregisters every adapter and nulls the canvas, engine and id, so it must come last.
 */
package com.prirarix.jfxcef.web;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.jni.handler.ContextMenuHandler;
import com.prirarix.jfxcef.jni.handler.RenderHandler;
import com.prirarix.jfxcef.util.Constants;
import com.prirarix.jfxcef.util.JavaFxUtils;
import com.prirarix.jfxcef.util.KeyCodeUtils;
import com.prirarix.jfxcef.web.canvas.CefCanvas;
import com.prirarix.jfxcef.web.event.menu.ContextMenuEvent;
import com.prirarix.jfxcef.web.event.menu.ContextMenuEventAdapter;
import com.prirarix.jfxcef.web.event.render.CursorChangeEvent;
import com.prirarix.jfxcef.web.event.render.CursorChangeEventAdapter;
import com.prirarix.jfxcef.web.event.render.PaintEvent;
import com.prirarix.jfxcef.web.event.render.PaintEventAdapter;
import com.prirarix.jfxcef.web.event.render.PopupShowEvent;
import com.prirarix.jfxcef.web.event.render.PopupShowEventAdapter;
import com.prirarix.jfxcef.web.event.render.Rectangle;
import com.prirarix.jfxcef.web.event.render.StartDraggingEvent;
import com.prirarix.jfxcef.web.event.render.StartDraggingEventAdapter;
import com.prirarix.jfxcef.web.event.render.UpdateDragCursorEvent;
import com.prirarix.jfxcef.web.event.render.UpdateDragCursorEventAdapter;
import com.prirarix.jfxcef.web.interfaces.ICanvas;
import com.prirarix.jfxcef.web.interfaces.IChromeWebView;
import com.prirarix.jfxcef.web.interfaces.IPrintPool;
import com.sun.glass.ui.Screen;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeWebView extends StackPane implements IChromeWebView {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChromeWebView.class);
    /**
     * Time of the most recent paint, in epoch milliseconds; it starts at construction time and is
     * written from the paint adapter.
     */
    protected final AtomicLong lastFrameTime = new AtomicLong(System.currentTimeMillis());
    /**
     * F12快捷键,调试使用
     */
    protected boolean isKeyF12Enabled;
    /**
     * 是否启用右键菜单
     */
    protected boolean isContextMenuEnabled = true;
    /**
     * 是否正在拖拽网页
     */
    protected boolean isDragging = false;

    /**
     * Set only at the very end of dispose(boolean); later dispose calls return at once.
     */
    protected boolean isDisposed = false;

    /**
     * Screen render scales from the main screen, read once in initialize. Every layout size and
     * input coordinate is multiplied by them to get the physical pixels the browser works in.
     */
    protected float renderScaleX; //渲染跟屏幕缩放相同的比例
    protected float renderScaleY; //渲染跟屏幕缩放相同的比例
    /**
     * 浏览器Id
     */
    protected long browserId = 0L;

    /**
     * Starts as the larger render scale, but no zoom level is sent to the browser until setZoom is
     * called.
     */
    protected double zoom = 1.0d;

    /**
     * Kept as fields so the context-menu handler can show or hide them on each right click from
     * the engine's history flags.
     */
    protected MenuItem goBackMenuItem;
    protected MenuItem goForwardMenuItem;
    protected ChromeWebEngine webEngine;
    /**
     * 页面绘制监听器
     */
    protected PaintEventAdapter paintEventAdapter;
    /**
     * 下拉框弹出监听器
     */
    protected PopupShowEventAdapter popupShowEventAdapter;
    /**
     * 浏览器鼠标样式变更监听器
     */
    protected CursorChangeEventAdapter cursorChangeEventListener;

    /**
     * 拖拽光标更新监听器
     */
    protected UpdateDragCursorEventAdapter updateDragCursorEventListener;

    /**
     * 开始拖拽监听器
     */
    protected StartDraggingEventAdapter startDraggingEventListener;
    /**
     * 右键菜单监听器
     */
    protected ContextMenuEventAdapter contextMenuEventAdapter;
    /**
     * 右键菜单
     */
    protected ContextMenu contextMenu;
    /**
     * 用于显示下拉框弹窗
     */
    protected Canvas popupCanvas;
    /**
     * 用于显示网页内容
     */
    protected Canvas viewCanvas;

    public ChromeWebView() {
        initialize();
    }

    /**
     * The order matters: canvases exist before addKeyListeners attaches to viewCanvas, and the
     * browser id exists before the adapters copy it with setBrowserId. popupCanvas is added first,
     * so it sits behind viewCanvas until a popup paint brings it forward. createContextMenu may
     * run after addContextMenuListener because the handler reads the menu fields only when an
     * event arrives.
     */
    public void initialize() {
        JavaFxUtils.checkFxUserThread();
        popupCanvas = new Canvas(200, 200);
        viewCanvas = new CefCanvas(100, 100);
        getChildren().addAll(popupCanvas, viewCanvas);
        this.browserId = CefLib.createBrowser();
        this.webEngine = new ChromeWebEngine(this);
        this.addRenderListeners();
        this.addContextMenuListener();
        this.addMouseListeners1();
        this.addMouseListeners2();
        this.addDragFromOutListener();
        this.addKeyListeners();
        this.createContextMenu();
        //F12按键开关
        String strKeyF12Enabled = System.getProperty("jfxcef.debug.f12", "false");
        this.isKeyF12Enabled = "true".equals(strKeyF12Enabled);
        Pair<Float, Float> renderScale = JavaFxUtils.getScreenRenderScale(Screen.getMainScreen());
        this.renderScaleX = renderScale.getKey();
        this.renderScaleY = renderScale.getValue();
        LOGGER.debug("renderScaleX :{} ", this.renderScaleX);
        LOGGER.debug("renderScaleY :{} ", this.renderScaleY);
        //默认缩放比例
        this.zoom = Math.max(this.renderScaleX, this.renderScaleY);
    }

    @Override
    public ChromeWebEngine getEngine() {
        return this.webEngine;
    }

    /**
     * Sizes the page canvas to the pane in layout units and the browser in physical pixels. For
     * example a width of 1001.6 is cut to 1001, and with a scale of 1.5 that gives ceil(1501.5) =
     * 1502 pixels.
     */
    @Override
    public void layoutChildren() {
        //调整视图大小
        final int width = (int) getWidth();
        final int height = (int) getHeight();

        LOGGER.debug("WebView layoutChildren: width:{}, height:{}\n", width, height);
        final Canvas canvas = viewCanvas;
        if (canvas != null) {
            canvas.setLayoutX(0);
            canvas.setLayoutY(0);
            canvas.setWidth(width);
            canvas.setHeight(height);
        }

        int scaledWidth = (int) Math.ceil(width * this.renderScaleX);
        int scaledHeight = (int) Math.ceil(height * this.renderScaleY);
        CefLib.resize(this.browserId, scaledWidth, scaledHeight);
    }

    /**
     * Resizes the browser one layout unit smaller than layoutChildren does. For example width 800
     * at scale 1.25 gives ceil(799 × 1.25) = 999 pixels; the canvas size is left as it is.
     */
    public void fixLayout() {
        //调整视图大小
        // In physical pixels, as in layoutChildren.
        final int width = (int) Math.ceil(((int) getWidth() - 1) * this.renderScaleX);
        final int height = (int) Math.ceil(((int) getHeight() - 1) * this.renderScaleY);
        CefLib.resize(this.browserId, width, height);
    }

    /**
     * 设置F12弹开开发者工具快捷键可用
     *
     * @param keyF12Enabled
     */
    public void setKeyF12Enabled(boolean keyF12Enabled) {
        this.isKeyF12Enabled = keyF12Enabled;
    }

    /**
     * 设置是否启用上下文菜单
     *
     * @param contextMenuEnabled
     */
    public void setContextMenuEnabled(boolean contextMenuEnabled) {
        isContextMenuEnabled = contextMenuEnabled;
    }

    /**
     * Focus is sent to the page canvas rather than the pane, because the key handlers are attached
     * to the canvas.
     */
    public void requestFocus() {
        this.viewCanvas.requestFocus();
    }

    @Override
    public double getZoom() {
        return this.zoom;
    }

    /**
     * 设置缩放
     *
     * @param zoom
     */
    public void setZoom(double zoom) {
        JavaFxUtils.checkFxUserThread();
        double zoomLevel = Math.log(zoom) / Math.log(1.2);
        CefLib.setZoomLevel(this.browserId, zoomLevel);
        this.zoom = zoom;
    }

    @Override
    public long getBrowserId() {
        return this.browserId;
    }

    public void dispose() {
        this.dispose(true);
    }

    /**
     * Synchronized and guarded by isDisposed, so a second call returns before the FX thread check.
     * stopLoad and closeBrowser run while browserId still holds the real id, before it is set to
     * 0. If a step throws, isDisposed stays false and a later call starts again from the top.
     */
    public synchronized void dispose(boolean forceClose) {
        if (isDisposed) {
            return;
        }
        JavaFxUtils.checkFxUserThread();
        CefLib.stopLoad(this.browserId);
        CefLib.closeBrowser(this.browserId, forceClose);
        this.popupCanvas.getGraphicsContext2D().clearRect(0, 0, this.popupCanvas.getWidth(), this.popupCanvas.getHeight());
        //清理资源
        if (this.viewCanvas instanceof ICanvas) {
            ((ICanvas) this.viewCanvas).dispose();
        }
        // Any listener that runs after this point and uses viewCanvas or webEngine will see null;
        // the mouse handlers see browser id 0 and send nothing.
        this.viewCanvas = null;
        this.browserId = 0L;
        this.removeListeners();
        this.webEngine.dispose();
        this.webEngine = null;
        isDisposed = true;
    }

    /**
     * A no-op unless the page canvas implements IPrintPool; after dispose viewCanvas is null and
     * the instanceof test is false.
     */
    public void printPool() {
        if (this.viewCanvas instanceof IPrintPool) {
            ((IPrintPool) this.viewCanvas).printPool();
        }
    }

    /**
     * 添加上下文菜单监听器
     */
    protected void addContextMenuListener() {
        final ContextMenuHandler contextMenuHandler = ChromeCore.getContextMenuHandler();
        this.contextMenuEventAdapter = new ContextMenuEventAdapter() {
            @Override
            public void handle(ContextMenuEvent event) {
                //设置显示隐藏
                goForwardMenuItem.setVisible(webEngine.canGoForward);
                goBackMenuItem.setVisible(webEngine.canGoBack);
                Point2D canvasPosition = viewCanvas.localToScreen(0, 0);
                Point2D menuPosition = canvasPosition.add(event.getCoordinate());
                if (isContextMenuEnabled) {
                    contextMenu.show(viewCanvas, menuPosition.getX(), menuPosition.getY());
                }
            }
        };
        this.contextMenuEventAdapter.setBrowserId(browserId);
        contextMenuHandler.addContextMenuEventListener(this.contextMenuEventAdapter);
    }

    /**
     * 创建默认菜单
     */
    protected void createContextMenu() {
        this.contextMenu = new ContextMenu();
        this.contextMenu.setHideOnEscape(true);
        //前进
        goForwardMenuItem = new MenuItem("前进");
        this.contextMenu.getItems().add(goForwardMenuItem);
        goForwardMenuItem.setOnAction(event -> webEngine.goForward());
        //后退
        goBackMenuItem = new MenuItem("后退");
        this.contextMenu.getItems().add(goBackMenuItem);
        goBackMenuItem.setOnAction(event -> webEngine.goBack());
        //重新加载
        MenuItem reloadMenuItem = new MenuItem("重新加载");
        this.contextMenu.getItems().add(reloadMenuItem);
        reloadMenuItem.setOnAction(event -> webEngine.reload());
    }

    /**
     * 添加渲染监听器
     */
    protected void addRenderListeners() {
        RenderHandler renderHandler = ChromeCore.getRenderHandler();
        //页面绘制监听器
        this.paintEventAdapter = new PaintEventAdapter() {
            @Override
            public void handle(PaintEvent event) {
                // Every paint event is handled: the engine hands its buffer over only for this
                // call, so a skipped one could not be replayed. The canvases keep what they are
                // given and draw it at the next pulse, which caps drawing at the pulse rate.
                //绘制下拉框
                if (event.isPopup()) {
                    handlePopupData(event);
                } else {
                    //绘制整个页面
                    if (viewCanvas instanceof ICanvas) {
                        ((ICanvas) viewCanvas).handlePaintEvent(event);
                    } else {
                        LOGGER.debug("viewCanvas不是ICanvas接口");
                    }
                }
                // The timestamp is taken after drawing finishes.
                ChromeWebView.this.lastFrameTime.set(System.currentTimeMillis());
            }
        };
        this.paintEventAdapter.setBrowserId(browserId);
        renderHandler.addPaintEventListener(this.paintEventAdapter);
        //下拉弹出框监听器
        this.popupShowEventAdapter = new PopupShowEventAdapter() {
            @Override
            public void handle(PopupShowEvent event) {
                if (!event.isShow()) {
                    popupCanvas.toBack();
                }
            }
        };
        this.popupShowEventAdapter.setBrowserId(browserId);
        renderHandler.addPopupShowEventListener(this.popupShowEventAdapter);
        //鼠标样式监听器
        this.cursorChangeEventListener = new CursorChangeEventAdapter() {
            @Override
            public void handle(CursorChangeEvent event) {
                viewCanvas.setCursor(event.getCursor());
            }
        };
        this.cursorChangeEventListener.setBrowserId(browserId);
        renderHandler.addCursorChangeEventListener(this.cursorChangeEventListener);
        //拖拽光标更新监听器
        this.updateDragCursorEventListener = new UpdateDragCursorEventAdapter() {
            @Override
            public void handle(UpdateDragCursorEvent event) {
                viewCanvas.setCursor(event.getCursor());
            }
        };
        this.updateDragCursorEventListener.setBrowserId(browserId);
        renderHandler.addUpdateDragCursorEventListener(this.updateDragCursorEventListener);
        // 开始拖拽
        this.startDraggingEventListener = new StartDraggingEventAdapter() {
            @Override
            public void handle(StartDraggingEvent event) {
                isDragging = true;
            }
        };
        this.startDraggingEventListener.setBrowserId(browserId);
        renderHandler.addStartDraggingEventListener(this.startDraggingEventListener);
    }

    /**
     * Mirrors the registrations made in addRenderListeners and addContextMenuListener. Each null
     * check skips an adapter that was never created.
     */
    private void removeListeners() {
        if (this.paintEventAdapter != null) {
            ChromeCore.getRenderHandler().removePaintEventListener(this.paintEventAdapter);
        }
        if (this.popupShowEventAdapter != null) {
            ChromeCore.getRenderHandler().removePopupShowEventListener(this.popupShowEventAdapter);
        }
        if (this.cursorChangeEventListener != null) {
            ChromeCore.getRenderHandler().removeCursorChangeEventListener(this.cursorChangeEventListener);
        }
        if (this.updateDragCursorEventListener != null) {
            ChromeCore.getRenderHandler().removeUpdateDragCursorEventListener(this.updateDragCursorEventListener);
        }
        if (this.startDraggingEventListener != null) {
            ChromeCore.getRenderHandler().removeStartDraggingEventListener(this.startDraggingEventListener);
        }
        if (this.contextMenuEventAdapter != null) {
            ChromeCore.getContextMenuHandler().removeContextMenuEventListener(this.contextMenuEventAdapter);
        }
    }

    /**
     * Each handler returns at once when browserId is 0, which is the case before the browser is
     * created and after dispose. Coordinates are scaled and rounded up, so x = 10.2 at scale 1.5
     * gives ceil(15.3) = 16.
     */
    protected void addMouseListeners1() {
        //鼠标拖拽事件
        this.setOnMouseDragged(event -> {
            if (browserId == 0) {
                return;
            }
            int x = (int) Math.ceil(event.getX() * renderScaleX);
            int y = (int) Math.ceil(event.getY() * renderScaleY);
            if (isDragging) {
                CefLib.dragTargetDragOver(browserId, x, y);
            } else {
                // The left-button flag is passed as the modifier for a move with a button held; a
                // plain move in the handler below passes no flag.
                CefLib.sendMouseMoveEvent(browserId, x, y, Constants.EVENTFLAG_LEFT_MOUSE_BUTTON, false);
            }
        });
        //鼠标移动事件
        this.setOnMouseMoved(event -> {
            if (browserId == 0) {
                return;
            }
            int x = (int) Math.ceil(event.getX() * renderScaleX);
            int y = (int) Math.ceil(event.getY() * renderScaleY);
            CefLib.sendMouseMoveEvent(browserId, x, y, Constants.EVENTFLAG_NONE, false);
        });
        //滚动事件
        this.setOnScroll(event -> {
            if (browserId == 0) {
                return;
            }
            int x = (int) Math.ceil(event.getX() * renderScaleX);
            int y = (int) Math.ceil(event.getY() * renderScaleY);
            // The delta is multiplied by 4 before it is cut to a whole number, so a delta of 2.7
            // becomes 10.
            int deltaX = (int) (event.getDeltaX() * 4);
            int deltaY = (int) (event.getDeltaY() * 4);
            //下拉框不允许拖动页面
            if (event.getTarget().equals(this.popupCanvas)) {
                event.consume();
            } else {
                CefLib.sendMouseWheelEvent(browserId, x, y, deltaX, deltaY);
            }
        });
    }

    protected void addMouseListeners2() {
        //鼠标单击
        this.setOnMouseClicked(event -> {
            if (browserId == 0) {
                return;
            }
            this.viewCanvas.requestFocus();
        });
        //鼠标按下
        this.setOnMousePressed(event -> {
            if (browserId == 0) {
                return;
            }
            int x = (int) Math.ceil(event.getX() * renderScaleX);
            int y = (int) Math.ceil(event.getY() * renderScaleY);
            int mouseButtonType = getMouseButtonType(event);
            CefLib.sendMouseClickEvent(browserId, x, y, mouseButtonType, false);
            if (MouseButton.PRIMARY == event.getButton()) {
                contextMenu.hide();
            }
        });
        //鼠标释放
        this.setOnMouseReleased(event -> {
            if (browserId == 0) {
                return;
            }
            int x = (int) Math.ceil(event.getX() * renderScaleX);
            int y = (int) Math.ceil(event.getY() * renderScaleY);
            if (isDragging) {
                isDragging = false;
                CefLib.dragTargetDrop(browserId, x, y);
                viewCanvas.setCursor(Cursor.DEFAULT);
            } else {
                int mouseButtonType = getMouseButtonType(event);
                CefLib.sendMouseClickEvent(browserId, x, y, mouseButtonType, true);
            }
        });
    }

    /**
     * 添加从外部拖拽内容到浏览器监听器
     */
    protected void addDragFromOutListener() {
        //拖拽进入
        this.setOnDragEntered(event -> {
            int x = (int) Math.ceil(event.getX() * renderScaleX);
            int y = (int) Math.ceil(event.getY() * renderScaleY);
            Dragboard dragboard = event.getDragboard();
            String content = dragboard.getString();
            if (content != null) {
                CefLib.dragTargetDragEnter(browserId, x, y, content);
            }
        });
        //拖进悬停
        this.setOnDragOver(event -> {
            // Accepting every transfer mode on each drag-over is what lets JavaFX deliver the drop
            // event below.
            event.acceptTransferModes(TransferMode.ANY);
            int x = (int) Math.ceil(event.getX() * renderScaleX);
            int y = (int) Math.ceil(event.getY() * renderScaleY);
            CefLib.dragTargetDragOver(browserId, x, y);
        });
        //拖拽放下
        this.setOnDragDropped(event -> {
            if (browserId == 0) {
                return;
            }
            int x = (int) Math.ceil(event.getX() * renderScaleX);
            int y = (int) Math.ceil(event.getY() * renderScaleY);
            CefLib.dragTargetDrop(browserId, x, y);
            viewCanvas.setCursor(Cursor.DEFAULT);
        });
    }

    /**
     * 添加键盘事件监听器
     */
    protected void addKeyListeners() {
        // The pane itself takes no focus; input focus belongs to viewCanvas.
        this.setFocusTraversable(false);
        //拦截TAB和方向键,F12打开开发者工具
        viewCanvas.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            KeyCode keyCode = event.getCode();
            if (keyCode == KeyCode.TAB) {
                event.consume();
            } else if (keyCode.isArrowKey()) {
                event.consume();
            }
            // Opens developer tools only when enabled by the jfxcef.debug.f12 system property or
            // setKeyF12Enabled.
            if (keyCode == KeyCode.F12 && isKeyF12Enabled) {
                webEngine.showDevTools();
            }
        });
        viewCanvas.setOnKeyTyped(event -> {
            // Sends the first character as a char event. A key-typed event whose character string
            // is empty would throw at charAt(0).
            int windowKeyCode = event.getCharacter().charAt(0);
            int nativeKeyCode = 1;
            CefLib.sendKeyEvent(browserId, Constants.KEYEVENT_CHAR, Constants.EVENTFLAG_NONE, windowKeyCode, nativeKeyCode, false);
        });
        viewCanvas.setOnKeyPressed(event -> {
            // Pressed and released keys are sent as key-down and key-up events, using the Windows
            // key code and the modifier mask.
            int windowKeyCode = KeyCodeUtils.getWindowsKeyCode(event.getCode());
            int nativeKeyCode = 1;
            int modifier = getModifier(event);
            CefLib.sendKeyEvent(browserId, Constants.KEYEVENT_KEYDOWN, modifier, windowKeyCode, nativeKeyCode, false);
        });
        viewCanvas.setOnKeyReleased(event -> {
            int windowKeyCode = KeyCodeUtils.getWindowsKeyCode(event.getCode());
            int nativeKeyCode = 1;
            int modifier = getModifier(event);
            CefLib.sendKeyEvent(browserId, Constants.KEYEVENT_KEYUP, modifier, windowKeyCode, nativeKeyCode, false);
        });
    }

    /**
     * 绘制下拉框弹窗
     *
     * @param event
     */
    private void handlePopupData(PaintEvent event) {
        Rectangle dirtyRect = event.getDirtyRect();
        int x = dirtyRect.getX();
        int y = dirtyRect.getY();
        int w = dirtyRect.getWidth();
        int h = dirtyRect.getHeight();
        popupCanvas.setLayoutX(x);
        popupCanvas.setLayoutY(y);
        popupCanvas.setWidth(w);
        popupCanvas.setHeight(h);
        ByteBuffer directBuffer = event.getBuffer();
        // Rewinding makes the copy start at the first byte whatever the buffer's current position
        // is.
        directBuffer.rewind();
        byte[] bytes = new byte[directBuffer.capacity()];
        directBuffer.get(bytes);
        PixelWriter writer = popupCanvas.getGraphicsContext2D().getPixelWriter();
        writer.setPixels(0, 0, w, h, PixelFormat.getByteBgraInstance(), bytes, 0, w * 4);
        popupCanvas.toFront();
    }

    /**
     * 获取鼠标按键
     *
     * @param event
     * @return
     */
    private int getMouseButtonType(MouseEvent event) {
        switch (event.getButton()) {
            case PRIMARY:
                return 0;
            case MIDDLE:
                return 1;
            case SECONDARY:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * 获取组合按键掩码
     *
     * @param event
     * @return
     */
    private int getModifier(KeyEvent event) {
        int modifier = Constants.EVENTFLAG_NONE;
        if (event.isControlDown()) {
            modifier = Constants.EVENTFLAG_CONTROL_DOWN;
        }
        if (event.isShiftDown()) {
            modifier = modifier | Constants.EVENTFLAG_SHIFT_DOWN;
        }
        if (event.isAltDown()) {
            modifier = modifier | Constants.EVENTFLAG_ALT_DOWN;
        }
        return modifier;
    }
}
