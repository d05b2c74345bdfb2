/*
 * Converts the native off-screen rendering callbacks (paint, popup visibility, cursor change, drag
 * start and drag cursor update) into events, and delivers them to listeners bound to the matching
 * browser. Paint data is reduced to one dirty rectangle before dispatch. Cursor codes from the
 * cursor and drag callbacks are translated to JavaFX Cursor objects here, so listeners receive
 * ready values. Each event kind has its own HashSet of listeners, and only BaseEventAdapter
 * instances are matched, by bound browser id or by accept. Paint goes to at most one listener; the
 * other kinds continue until one listener marks the event consumed.
 */
package com.prirarix.jfxcef.jni.handler;

import com.prirarix.jfxcef.util.CustomCursorUtils;
import com.prirarix.jfxcef.web.event.BaseEventAdapter;
import com.prirarix.jfxcef.web.event.render.CursorChangeEvent;
import com.prirarix.jfxcef.web.event.render.CursorChangeEventListener;
import com.prirarix.jfxcef.web.event.render.PaintEvent;
import com.prirarix.jfxcef.web.event.render.PaintEventListener;
import com.prirarix.jfxcef.web.event.render.PopupShowEvent;
import com.prirarix.jfxcef.web.event.render.PopupShowEventListener;
import com.prirarix.jfxcef.web.event.render.Rectangle;
import com.prirarix.jfxcef.web.event.render.StartDraggingEvent;
import com.prirarix.jfxcef.web.event.render.StartDraggingEventListener;
import com.prirarix.jfxcef.web.event.render.UpdateDragCursorEvent;
import com.prirarix.jfxcef.web.event.render.UpdateDragCursorEventListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 浏览器渲染事件处理器
 *
 */
public class RenderHandler {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RenderHandler.class);

    /**
     * cef CURSOR 对应 javafx Cursor Map
     */
    private static final Map<Integer, Cursor> CURSOR_MAP = new HashMap<>();

    static {
        // Keys are the native cursor codes. Any code missing here, such as 5, falls back to
        // Cursor.DEFAULT in fireCursorChangeEvent, and codes 4 and 34 both map to WAIT.
        CURSOR_MAP.put(0, Cursor.DEFAULT);
        CURSOR_MAP.put(1, Cursor.CROSSHAIR);
        CURSOR_MAP.put(2, Cursor.HAND);
        CURSOR_MAP.put(3, Cursor.TEXT);
        CURSOR_MAP.put(4, Cursor.WAIT);
        CURSOR_MAP.put(6, Cursor.E_RESIZE);
        CURSOR_MAP.put(7, Cursor.N_RESIZE);
        CURSOR_MAP.put(8, Cursor.NE_RESIZE);
        CURSOR_MAP.put(9, Cursor.NW_RESIZE);
        CURSOR_MAP.put(10, Cursor.S_RESIZE);
        CURSOR_MAP.put(11, Cursor.SE_RESIZE);
        CURSOR_MAP.put(12, Cursor.SW_RESIZE);
        CURSOR_MAP.put(13, Cursor.W_RESIZE);
        CURSOR_MAP.put(29, Cursor.MOVE);
        CURSOR_MAP.put(34, Cursor.WAIT);
        CURSOR_MAP.put(37, Cursor.NONE);
        CURSOR_MAP.put(41, Cursor.CLOSED_HAND);
    }

    /**
     * 绘画事件集合
     */
    private final Set<PaintEventListener> paintEventListeners = new HashSet<>();

    /**
     * 显示事件集合
     */
    private final Set<PopupShowEventListener> popupShowEventListeners = new HashSet<>();

    /**
     * javafx的手形光标变更事件集合
     */
    private final Set<CursorChangeEventListener> cursorChangeEventListeners = new HashSet<>();

    /**
     * 元素拖拽开始事件
     */
    private final Set<StartDraggingEventListener> startDraggingEventListeners = new HashSet<>();

    /**
     * 更新拖动光标事件
     */
    private final Set<UpdateDragCursorEventListener> updateDragCursorEventListeners = new HashSet<>();

    /**
     * cef绘画回调
     *
     * @param browserId 浏览id
     * @param isPopup 是否是弹出框
     */
    public void onPaint(long browserId, boolean isPopup, int width, int height,ByteBuffer buffer, int[] dirtyRectArray) {
        LOGGER.debug("cef onPaint, browserId:{}, isPopup:{}, width:{}, height:{}", browserId, isPopup, width, height);
        // Only the sizes are logged; the buffer and the dirty-rect ints are passed on untouched.
        this.firePaintEvent(browserId, isPopup, width, height, buffer, dirtyRectArray);
    }

    /**
     * cef弹出框显示回调
     *
     * @param browserId 浏览id
     * @param isShow  弹出框是否显示
     */
    public void onPopupShow(long browserId, boolean isShow) {
        LOGGER.debug("cef onPopupShow, browserId:{}, isShow:{}", browserId, isShow);
        this.firePopupShowEvent(browserId, isShow);
    }

    /**
     * 鼠标光标发生变更
     *
     * @param browserId 浏览id
     * @param cursorType 改变后的鼠标类型
     */
    public void onCursorChange(long browserId, int cursorType) {
        LOGGER.debug("cef onCursorChange, browserId:{}, cursorType:{}", browserId, cursorType);
        // The raw cursorType is only logged here; translation to a JavaFX Cursor happens in
        // fireCursorChangeEvent.
        this.fireCursorChangeEvent(browserId, cursorType);
    }

    /**
     * 元素拖拽开始事件
     *
     * @param browserId 浏览id
     * @param allowedOps 允许的拖动操作
     */
    public void onStartDragging(long browserId, int allowedOps) {
        LOGGER.debug("cef onStartDragging, browserId:{}, allowedOps:{}", browserId, allowedOps);
        // allowedOps is forwarded as a raw int. Drag start gets no translation, unlike the
        // drag-cursor update.
        this.fireStartDraggingEvent(browserId, allowedOps);
    }

    /**
     * 当光标想要告诉Java更改用于拖动和放操作的光标时
     *
     * @param browserId 浏览id
     * @param dragOperation  请求的操作
     */
    public void onUpdateDragCursor(long browserId, int dragOperation) {
        LOGGER.debug("cef onUpdateDragCursor, browserId:{}, dragOperation:{}", browserId, dragOperation);
        this.fireUpdateDragCursorEvent(browserId, dragOperation);
    }

    /**
     * 添加cef绘画事件监听器
     *
     * @param listener 监听器
     */
    public void addPaintEventListener(PaintEventListener listener) {
        // Each listener set is a HashSet, so re-adding an equal listener has no effect and
        // iteration order is unspecified. This matters for paint, because only one listener
        // receives each frame.
        this.paintEventListeners.add(listener);
    }

    /**
     * 添加cef显示事件监听器
     *
     * @param listener 监听器
     */
    public void addPopupShowEventListener(PopupShowEventListener listener) {
        this.popupShowEventListeners.add(listener);
    }

    /**
     * 添加元素拖拽开始事件监听器
     *
     * @param listener 监听器
     */
    public void addStartDraggingEventListener(StartDraggingEventListener listener) {
        this.startDraggingEventListeners.add(listener);
    }

    /**
     * 添加javafx的手形光标变更事件监听器
     *
     * @param listener 监听器
     */
    public void addCursorChangeEventListener(CursorChangeEventListener listener) {
        this.cursorChangeEventListeners.add(listener);
    }

    /**
     * 添加更新拖动光标事件监听器
     *
     * @param listener 监听器
     */
    public void addUpdateDragCursorEventListener(UpdateDragCursorEventListener listener) {
        this.updateDragCursorEventListeners.add(listener);
    }

    /**
     * 移除cef绘画事件监听器
     *
     * @param listener 监听器
     */
    public void removePaintEventListener(PaintEventListener listener) {
        this.paintEventListeners.remove(listener);
    }

    /**
     * 移除cef显示事件监听器
     *
     * @param listener 监听器
     */
    public void removePopupShowEventListener(PopupShowEventListener listener) {
        this.popupShowEventListeners.remove(listener);
    }

    /**
     * 移除元素拖拽开始事件
     *
     * @param listener 监听器
     */
    public void removeStartDraggingEventListener(StartDraggingEventListener listener) {
        this.startDraggingEventListeners.remove(listener);
    }

    /**
     * 移除javafx的手形光标变更事件监听器
     *
     * @param listener 监听器
     */
    public void removeCursorChangeEventListener(CursorChangeEventListener listener) {
        this.cursorChangeEventListeners.remove(listener);
    }

    /**
     * 移除更新拖动光标事件监听器
     *
     * @param listener 监听器
     */
    public void removeUpdateDragCursorEventListener(UpdateDragCursorEventListener listener) {
        this.updateDragCursorEventListeners.remove(listener);
    }

    /**
     * 移除所有监听器
     */
    public void removeAllListeners() {
        // Clears all five sets. Later callbacks still do their conversion work but reach no
        // listener.
        this.paintEventListeners.clear();
        this.popupShowEventListeners.clear();
        this.cursorChangeEventListeners.clear();
        this.startDraggingEventListeners.clear();
        this.updateDragCursorEventListeners.clear();
    }

    /**
     * 触发cef绘画事件
     * @param browserId 浏览id
     * @param width 图片宽
     * @param height 图片高
     * @param buffer 图片buffer
     * @param dirtyRectArray 脏矩形数组
     */
    private void firePaintEvent(long browserId, boolean isPopup, int width, int height, ByteBuffer buffer, int[] dirtyRectArray) {
        // The native side sends rectangles as a flat int array of x, y, width, height groups, so
        // an array of 8 holds 2 rectangles. Leftover ints are ignored by the integer division; for
        // example, an array of 7 gives 1 rectangle and drops 3 ints.
        int dirtyRectSize = dirtyRectArray.length / 4;
        // An empty array, or one with fewer than 4 ints, means nothing to repaint, so no event is
        // raised.
        if (dirtyRectSize < 1) {
            return;
        }

        // 脏数据可能包含多个矩形，只使用首个
        List<Rectangle> dirtyRectList = new ArrayList<>(dirtyRectSize);
        // All rectangles are built even though only the first is dispatched; the count also feeds
        // the warning below.
        for (int i = 0; i < dirtyRectSize; i++) {
            Rectangle rect = new Rectangle();
            rect.setX(dirtyRectArray[i * 4]);
            rect.setY(dirtyRectArray[i * 4 + 1]);
            rect.setWidth(dirtyRectArray[i * 4 + 2]);
            rect.setHeight(dirtyRectArray[i * 4 + 3]);
            dirtyRectList.add(rect);
        }
        if (dirtyRectSize > 1) {
            // Areas beyond the first are logged, not merged, so the listener only receives
            // rectangle 0 of this frame.
            LOGGER.warn("有多个脏数据区, size={}", dirtyRectSize);
        }
        //脏矩形无有效值时，进行过滤
        Rectangle dirtyRect = dirtyRectList.get(0);
        // A zero width or height in the first rectangle, such as {10, 20, 0, 50}, skips the whole
        // frame.
        if (dirtyRect.getWidth() == 0 || dirtyRect.getHeight() == 0) {
            return;
        }
        // The event carries the full-frame width, height and buffer, together with the one
        // rectangle that marks what changed.
        PaintEvent paintEvent = new PaintEvent(this, isPopup, width, height, buffer, dirtyRect);
        paintEvent.setBrowserId(browserId);
        // toPrettyString is only built when debug logging is on, which keeps per-frame formatting
        // off the normal path.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(paintEvent.toPrettyString());
        }

        for (PaintEventListener listener : this.paintEventListeners) {
            // Unlike the other dispatchers, the loop breaks right after the first matching adapter
            // handles the frame, whether or not it consumed the event. A second listener for the
            // same browser never receives paint data.
            if (listener instanceof BaseEventAdapter) {
                BaseEventAdapter paintEventAdapter = (BaseEventAdapter) listener;
                if (paintEventAdapter.getBrowserId() == browserId || paintEventAdapter.accept(browserId)) {
                    listener.handle(paintEvent);
                    break;
                }
            }
        }
    }

    /**
     * 触发cef显示事件
     *
     * @param browserId 浏览id
     * @param isShow 弹出框是否显示
     */
    private void firePopupShowEvent(long browserId, boolean isShow) {
        PopupShowEvent popupShowEvent = new PopupShowEvent(this, isShow);
        popupShowEvent.setBrowserId(browserId);

        for (PopupShowEventListener listener : this.popupShowEventListeners) {
            if (!(listener instanceof BaseEventAdapter)) {
                continue;
            }
            BaseEventAdapter popupShowEventAdapter = (BaseEventAdapter) listener;
            // The event is delivered to adapters bound to this browser id or accepting it, and a
            // consumed event stops the loop.
            if (popupShowEventAdapter.getBrowserId() == browserId || popupShowEventAdapter.accept(browserId)) {
                listener.handle(popupShowEvent);
                if (popupShowEvent.isConsumed()) {
                    break;
                }
            }
        }
    }

    /**
     * 元素拖拽开始事件
     *
     * @param browserId 浏览id
     * @param allowedOps 允许的拖动操作
     */
    private void fireStartDraggingEvent(long browserId, int allowedOps) {
        StartDraggingEvent startDraggingEvent = new StartDraggingEvent(this, allowedOps);
        startDraggingEvent.setBrowserId(browserId);

        // The drag-start event reaches adapters bound to this browser or accepting it, stopping at
        // the first that consumes it.
        for (StartDraggingEventListener listener : this.startDraggingEventListeners) {
            if (!(listener instanceof BaseEventAdapter)) {
                continue;
            }
            BaseEventAdapter startDraggingEventAdapter = (BaseEventAdapter) listener;
            if (startDraggingEventAdapter.getBrowserId() == browserId || startDraggingEventAdapter.accept(browserId)) {
                listener.handle(startDraggingEvent);
                if (startDraggingEvent.isConsumed()) {
                    break;
                }
            }
        }
    }

    /**
     * 更新拖动光标事件
     *
     * @param browserId 浏览id
     * @param dragOperation  请求的操作
     */
    private void fireUpdateDragCursorEvent(long browserId, int dragOperation) {
        Cursor newCursor = null;
        // Drag operation 0 gives Cursor.NONE, 1 the custom copy cursor and 2 the custom link
        // cursor. Any other value, such as 3 or 16, gives the default arrow.
        switch (dragOperation) {
            case 0:
                newCursor = Cursor.NONE;
                break;
            case 1:
                newCursor = CustomCursorUtils.COPY;
                break;
            case 2:
                newCursor = CustomCursorUtils.LINK;
                break;
            default:
                newCursor = Cursor.DEFAULT;
                break;
        }

        // The event holds the cursor already chosen, so listeners never see the raw dragOperation.
        UpdateDragCursorEvent updateDragCursorEvent = new UpdateDragCursorEvent(this, newCursor);
        updateDragCursorEvent.setBrowserId(browserId);

        // Listeners that are not BaseEventAdapter instances are skipped, so they can be registered
        // but are never called.
        for (UpdateDragCursorEventListener listener : this.updateDragCursorEventListeners) {
            if (!(listener instanceof BaseEventAdapter)) {
                continue;
            }
            BaseEventAdapter updateDragCursorEventAdapter = (BaseEventAdapter) listener;
            if (updateDragCursorEventAdapter.getBrowserId() == browserId || updateDragCursorEventAdapter.accept(browserId)) {
                listener.handle(updateDragCursorEvent);
                if (updateDragCursorEvent.isConsumed()) {
                    break;
                }
            }
        }
    }

    /**
     * 触发鼠标手形光标变更事件
     *
     * @param browserId 浏览id
     * @param cursorType 改变后的鼠标类型
     */
    private void fireCursorChangeEvent(long browserId, int cursorType) {
        // getOrDefault keeps unknown codes from producing null: code 2 gives HAND, and code 99
        // gives DEFAULT.
        Cursor cursor = CURSOR_MAP.getOrDefault(cursorType, Cursor.DEFAULT);
        CursorChangeEvent cursorChangeEvent = new CursorChangeEvent(this, cursor);
        cursorChangeEvent.setBrowserId(browserId);

        // Uses the same adapter filter and stop-on-consume rule as the other dispatchers apart
        // from paint.
        for (CursorChangeEventListener listener : this.cursorChangeEventListeners) {
            if (!(listener instanceof BaseEventAdapter)) {
                continue;
            }
            BaseEventAdapter cursorChangeEventAdapter = (BaseEventAdapter) listener;
            if (cursorChangeEventAdapter.getBrowserId() == browserId || cursorChangeEventAdapter.accept(browserId)) {
                listener.handle(cursorChangeEvent);
                if (cursorChangeEvent.isConsumed()) {
                    break;
                }
            }
        }
    }
}
