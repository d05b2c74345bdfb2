/*
 * Carries one rendered frame from the browser: the frame size, whether it belongs to a popup, the
 * pixel buffer and the dirty rectangle that changed. isKeyFrame and isView derive answers from
 * these fields, and the two string methods format them for logs.
 */
package com.prirarix.jfxcef.web.event.render;

import com.prirarix.jfxcef.web.event.BaseEvent;

import java.nio.ByteBuffer;

/**
 * 画像事件
 */
public class PaintEvent extends BaseEvent {

    /**
     * 是否为弹出层
     */
    private boolean isPopup;

    /**
     * 图像宽
     */
    private int width;

    /**
     * 图像高
     */
    private int height;

    /**
     * 图像缓冲区
     */
    private transient ByteBuffer buffer;

    /**
     * 脏矩形
     */
    private transient Rectangle dirtyRect;

    /**
     * Keeps the buffer and rectangle references as given; isKeyFrame and toPrettyString
     * dereference the rectangle.
     */
    public PaintEvent(Object source, boolean isPopup, int width, int height, ByteBuffer buffer, Rectangle dirtyRect) {
        super(source);
        this.isPopup = isPopup;
        this.width = width;
        this.height = height;
        this.buffer = buffer;
        this.dirtyRect = dirtyRect;
    }

    /**
     * 是否为关键帧
     * <p>
     * 如果脏矩形的宽高与图像宽高相同，则为关键帧，否则表示改变的区域
     *
     * @return 是否关键帧
     */
    public boolean isKeyFrame() {
        // Compares only the rectangle's size with the frame size: for an 800 by 600 frame, a dirty
        // rectangle of 800 by 600 gives true and one of 800 by 300 gives false.
        return dirtyRect.getHeight() == height && dirtyRect.getWidth() == width;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public Rectangle getDirtyRect() {
        return dirtyRect;
    }

    public void setDirtyRect(Rectangle dirtyRect) {
        this.dirtyRect = dirtyRect;
    }

    public boolean isPopup() {
        return isPopup;
    }

    public void setPopup(boolean popup) {
        isPopup = popup;
    }

    /**
     * View means any paint not flagged as a popup.
     */
    public boolean isView() {
        return !isPopup;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PaintEvent{");
        sb.append("isPopup=").append(isPopup);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        // Appends ByteBuffer.toString, which shows position, limit and capacity, not the pixel
        // bytes.
        sb.append(", buffer=").append(buffer);
        sb.append(", dirtyRect=").append(dirtyRect);
        sb.append('}');
        return sb.toString();
    }

    /**
     * 获取简化日志
     *
     * @return 简单日志
     */
    public String toPrettyString() {
        final StringBuilder sb = new StringBuilder("PaintEvent{");
        sb.append("isPopup=").append(isPopup);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", dirtyRect={");
        sb.append("x:").append(dirtyRect.getX());
        sb.append(", y:").append(dirtyRect.getY());
        sb.append(", height:").append(dirtyRect.getHeight());
        sb.append(", width:").append(dirtyRect.getWidth()).append("}");
        // Logs only the buffer's capacity; a null buffer or rectangle throws NullPointerException
        // in this method.
        sb.append(", buffer size:").append(buffer.capacity());

        sb.append("}");
        return sb.toString();
    }
}
