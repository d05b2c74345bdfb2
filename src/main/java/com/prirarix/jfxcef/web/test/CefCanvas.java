/*
 * Shows an off-screen browser frame on a JavaFX canvas by keeping its own BGRA premultiplied byte
 * copy of the page. handlePaintEvent copies each dirty region into that array, resizing it through
 * updateBounds when the frame size changes, then records the region and flags the node dirty. The
 * peer's renderContent uploads either the whole array or just that region into a texture and draws
 * it. All four methods that touch this state lock on imageBuffer.
 */
package com.prirarix.jfxcef.web.test;

import com.prirarix.jfxcef.web.canvas.CefCanvasHelper;
import com.prirarix.jfxcef.web.event.render.PaintEvent;
import com.prirarix.jfxcef.web.event.render.Rectangle;
import com.prirarix.jfxcef.web.interfaces.ICanvas;
import com.sun.javafx.scene.DirtyBits;
import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.sg.prism.NGCanvas;
import com.sun.javafx.sg.prism.NGNode;
import com.sun.prism.CompositeMode;
import com.sun.prism.Graphics;
import com.sun.prism.Image;
import com.sun.prism.ResourceFactory;
import com.sun.prism.Texture;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.canvas.Canvas;

/**
 * 网页画布
 */
public class CefCanvas extends Canvas implements ICanvas {

    /**
     * 是否已经释放
     */
    private volatile boolean isDisposed = false;
    /**
     * 浏览器ID
     */
    private final long browserId;
    /**
     * 渲染器伸缩比
     */
    private final float renderScaleX;
    private final float renderScaleY;
    /**
     * 缓冲区宽高
     */
    private volatile int buffWidth = 0;
    /**
     * Pixel size of the array: row r starts at byte r * buffWidth * 4, so at 800 wide row 2 starts
     * at 6400.
     */
    private volatile int buffHeight = 0;
    /**
     * 显示缓冲区
     */
    private final AtomicReference<byte[]> imageBuffer = new AtomicReference<>(new byte[0]);
    /**
     * 缓冲区缓存，用于局部刷新
     */
    private final AtomicReference<byte[]> imageBuffCache = new AtomicReference<>(new byte[0]);
    /**
     * 渲染器图像纹理
     */
    private final AtomicReference<Texture> texture = new AtomicReference<>();
    /**
     * 绘制区
     */
    private final AtomicReference<Rectangle> drawRectangle = new AtomicReference<>(new Rectangle());


    public CefCanvas(long browserId, double w, double h, float renderScaleX, float renderScaleY) {
        super(w, h);
        this.browserId = browserId;
        this.renderScaleX = renderScaleX;
        this.renderScaleY = renderScaleY;
        // Only this peer knows that a paint event arrived, so it is marked dirty with the contents.
        new CefCanvasHelper(this, this::impl_createPeer, () -> {
            if (NodeHelper.isDirty(this, DirtyBits.NODE_CONTENTS)) {
                NodeHelper.<NGNode>getPeer(this).markDirty();
            }
        });
    }

    /**
     * Builds the render-side peer; its content pass runs renderContent instead of the NGCanvas
     * drawing, so the texture is what shows.
     */
    protected NGNode impl_createPeer() {
        return new NGCanvas() {
            @Override
            protected void renderContent(Graphics graphics) {
                CefCanvas.this.renderContent(graphics);
            }

            /**
             * 忽略节点边界更新，缓冲区大小由画像事件决定
             * @param w
             *         画布宽
             * @param h
             *         画布高
             */
            @Override
            public void updateBounds(float w, float h) {
            }
        };
    }

    /**
     * 执行真正的渲染
     *
     * @param graphics
     */
    protected void renderContent(Graphics graphics) {
        // Unlocked early exit; isDisposed is volatile, so a dispose on another thread is seen
        // here.
        if (isDisposed || isDisable() || !isVisible()) {
            return;
        }

        // The lock keeps paints and resizes from changing the array during the upload.
        synchronized (imageBuffer) {
            // dispose() may have run while this pass waited for the lock.
            if (isDisposed || buffWidth == 0 || buffHeight == 0) {
                return;
            }
            /*
             * 绘制流程：
             * 1,判断贴图是否为null，如果为null，则表示为第一次绘制，
             *     需要将整个缓冲区作为贴图
             * 2,若绘制区与缓冲区大小相同，则直接全部刷新
             * 3,否则只刷新绘制区对应的局部数据
             */
            //获取是否需要进行局部刷新的矩形参数
            Rectangle rect = drawRectangle.get();

            int xPos = rect.getX();
            int yPos = rect.getY();
            int height = rect.getHeight();
            int width = rect.getWidth();

            //渲染器图像缓冲区
            Texture tex = texture.get();
            //CEF回调图片缓冲区
            byte[] buffer = imageBuffer.get();
            // The texture is null on the first pass and after updateBounds has disposed it, so it
            // is built from the whole array with a row stride of buffWidth * 4 bytes (3200 at 800
            // pixels).
            if (tex == null) {
                Image img = Image.fromByteBgraPreData(buffer, buffWidth, buffHeight, buffWidth * 4f);
                ResourceFactory factory = graphics.getResourceFactory();
                tex = factory.createTexture(img, Texture.Usage.STATIC, Texture.WrapMode.CLAMP_TO_ZERO);
                texture.set(tex);

            } else {
                tex.lock();
                if (xPos == 0 && yPos == 0 && width == buffWidth && height == buffHeight) {
                    /*
                     2,若绘制区与缓冲区大小相同，则直接全部刷新
                     */
                    Image img = Image.fromByteBgraPreData(buffer, buffWidth, buffHeight, buffWidth * 4f);
                    tex.update(img, 0, 0, buffWidth, buffHeight);

                } else {
                    /*
                     3,局部刷新区域按缓冲区边界裁剪，裁剪后为空则全部刷新
                     */
                    int w = Math.min(width, buffWidth - xPos);
                    // Clips to the buffer: at buffWidth 800, xPos 700 and width 200, w = min(200,
                    // 100) = 100. After a pass has reset the size to 0, w is 0, so a pass with no
                    // new paint uploads the whole array.
                    int h = Math.min(height, buffHeight - yPos);
                    if (w > 0 && h > 0) {
                        // fromByteBgraPreData needs contiguous rows, so each clipped row is packed
                        // into the cache at row * w * 4; the cache is kept at least as large as
                        // the array.
                        byte[] bufferCache = imageBuffCache.get();
                        if (bufferCache.length < buffer.length) {
                            bufferCache = new byte[buffer.length];
                            imageBuffCache.set(bufferCache);
                        }
                        int rowLen = w * 4;
                        for (int row = 0; row < h; row++) {
                            // For xPos 10, yPos 20 and buffWidth 800, row 0 starts at (20 * 800 +
                            // 10) * 4 = 64040.
                            int oStartIndex = (((yPos + row) * buffWidth) + xPos) * 4;
                            System.arraycopy(buffer, oStartIndex, bufferCache, rowLen * row, rowLen);
                        }
                        Image img = Image.fromByteBgraPreData(bufferCache, w, h, w * 4f);
                        tex.update(img, xPos, yPos, w, h);
                    } else {
                        Image img = Image.fromByteBgraPreData(buffer, buffWidth, buffHeight, buffWidth * 4f);
                        tex.update(img, 0, 0, buffWidth, buffHeight);
                    }
                }

            }
            // The rectangle is uploaded; the next paint starts a new one.
            rect.setWidth(0);
            rect.setHeight(0);
            tex.unlock();
            tex.lock();
            graphics.setCompositeMode(CompositeMode.SRC);
            graphics.drawTexture(tex, 0f, 0f, buffWidth, buffHeight, 0f, 0f, buffWidth, buffHeight);
            graphics.setCompositeMode(CompositeMode.SRC_OVER);
            tex.unlock();
        }
    }

    /**
     * 调整缓冲区大小
     * 当画像事件的图像宽高与缓冲区宽高不同时调用
     *
     * @param w
     *         宽
     * @param h
     *         高
     */
    public void updateBounds(float w, float h) {
        // Also called from handlePaintEvent inside the lock; Java monitors are reentrant, so the
        // block below does not deadlock there.
        if (isDisposed) {
            return;
        }
        synchronized (imageBuffer) {

            // Sizes round up, so 100.2 becomes 101; nSize counts 4 bytes per pixel, so 800 by 600
            // gives 1920000.
            int nWidth = (int) Math.ceil(w);
            int nHeight = (int) Math.ceil(h);
            int nSize = nHeight * nWidth * 4;

            int minHeight = Math.min(buffHeight, nHeight);

            int rowLen = nWidth * 4;
            int oRowLen = buffWidth * 4;

            byte[] buffer = imageBuffer.get();
            byte[] bufferCache = imageBuffCache.get();

            // Only the initial array is empty; its replacement is filled with 0xFF, opaque white
            // in BGRA.
            if (buffer.length <= 0) {
                if (nSize > buffer.length) {
                    //缓冲区为空时重新创建，并填充为白色
                    buffer = new byte[nSize];
                    Arrays.fill(buffer, (byte) 0xFF);
                    imageBuffer.set(buffer);
                }
            } else {
                /**
                 * 画布大小变化，需要考虑缓冲区大小
                 * 1，缓冲区不够时重新创建
                 * 2，将原缓冲区内容按新行宽复制到缓冲区
                 * 3，宽高增大时，扩充部分填充FF
                 */
                if (bufferCache.length < Math.max(buffer.length, nSize)) {
                    bufferCache = new byte[Math.max(buffer.length, nSize)];
                    imageBuffCache.set(bufferCache);
                }
                // Old pixels go to the cache first because rows may be rewritten in place:
                // narrowing from 800 to 600 moves row 1 from byte 3200 to byte 2400.
                System.arraycopy(buffer, 0, bufferCache, 0, buffWidth * buffHeight * 4);

                // handlePaintEvent may already have grown the array on the first paint, so this
                // branch can run with buffWidth 0; each row then copies nothing and becomes 0xFF.
                if (nSize > buffer.length) {
                    buffer = new byte[nSize];
                    imageBuffer.set(buffer);
                }

                // Same or narrower width: each kept row is cropped to nWidth pixels.
                if (nWidth <= buffWidth) {

                    for (int row = 0; row < minHeight; row++) {
                        int nStartIndex = row * nWidth * 4;
                        int oStartIndex = row * buffWidth * 4;
                        System.arraycopy(bufferCache, oStartIndex, buffer, nStartIndex, rowLen);
                    }

                } else {
                    //当宽度增加时需要将刷新行对应的缓冲区复制，并且把扩充部分赋白
                    for (int row = 0; row < nHeight; row++) {
                        int nStartIndex = row * nWidth * 4;
                        int oStartIndex = row * buffWidth * 4;
                        // Widening from 800 to 1000: each row copies its old 3200 bytes and fills
                        // bytes 3200 to 3999 with 0xFF; rows at or past the old height are
                        // whitened by the next block.
                        System.arraycopy(bufferCache, oStartIndex, buffer, nStartIndex, oRowLen);
                        Arrays.fill(buffer, nStartIndex + oRowLen, nStartIndex + rowLen, (byte) 0xFF);
                    }
                }

                if (nHeight > buffHeight) {
                    for (int row = minHeight; row < nHeight; row++) {
                        int nStartIndex = row * nWidth * 4;
                        Arrays.fill(buffer, nStartIndex, nStartIndex + rowLen, (byte) 0xFF);
                    }
                }
            }


            // Updated only after the copies, which need the old row stride.
            buffWidth = nWidth;
            buffHeight = nHeight;

            //释放旧贴图，下次渲染时按新大小重新创建
            Texture tex = texture.get();
            if (tex != null) {
                tex.dispose();
                texture.set(null);
            }
        }
    }


    @Override
    public void handlePaintEvent(PaintEvent event) {
        // The event's buffer is read as rows of width * 4 bytes, so the dirty rectangle must lie
        // inside the width by height frame.
        if (isDisposed) {
            return;
        }
        Rectangle dirtyRect = event.getDirtyRect();
        int width = event.getWidth();
        int height = event.getHeight();

        int x = dirtyRect.getX();
        int y = dirtyRect.getY();
        int w = dirtyRect.getWidth();
        int h = dirtyRect.getHeight();
        int size = w * h * 4;
        synchronized (imageBuffer) {
            // dispose() may have run while this call waited for the lock.
            if (isDisposed) {
                return;
            }
            byte[] buffer = imageBuffer.get();
            // Before the first resize the array is still empty; it grows to fit the dirty region,
            // and updateBounds then keeps or replaces it.
            if (size > buffer.length) {
                buffer = new byte[size];
                imageBuffer.set(buffer);
            }
            if (width != buffWidth || height != buffHeight) {
                // The array is re-read because updateBounds may replace it; afterwards buffWidth
                // equals width, so both row strides agree.
                updateBounds(width, height);
                buffer = imageBuffer.get();
            }
            ByteBuffer directBuffer = event.getBuffer();
            directBuffer.rewind();

            int rowLength = w * 4;
            for (int row = 0; row < h; row++) {
                // For x 10, y 20 and width 800, row 0 copies from byte 64040.
                int startIndex = (((y + row) * buffWidth) + x) * 4;
                directBuffer.position((((y + row) * width) + x) * 4);
                directBuffer.get(buffer, startIndex, rowLength);
            }
            //记录局部刷新区域
            Rectangle rect = drawRectangle.get();
            // A rectangle that no render pass has uploaded yet is merged with this one, so the
            // texture gets both regions.
            if (rect.getWidth() > 0 && rect.getHeight() > 0) {
                // Union example: pending (0, 0, 100 by 50) and new (80, 40, 40 by 40) give right
                // 120 and bottom 80, so the stored rectangle becomes (0, 0, 120 by 80).
                int right = Math.max(x + w, rect.getX() + rect.getWidth());
                int bottom = Math.max(y + h, rect.getY() + rect.getHeight());
                x = Math.min(x, rect.getX());
                y = Math.min(y, rect.getY());
                w = right - x;
                h = bottom - y;
            }
            rect.setX(x);
            rect.setY(y);
            rect.setWidth(w);
            rect.setHeight(h);
        }

        // Done after the region is stored; the constructor's callback checks this bit before
        // marking the peer dirty.
        NodeHelper.markDirty(this, DirtyBits.NODE_CONTENTS);
    }

    @Override
    public void dispose() {
        if (isDisposed) {
            return;
        }
        synchronized (imageBuffer) {
            // The flag is set under the lock before the arrays are cleared, and renderContent and
            // handlePaintEvent re-check it under that lock, so they stop before touching the
            // arrays.
            isDisposed = true;
            imageBuffer.set(null);
            imageBuffCache.set(null);
            Texture tex = texture.get();
            if (tex != null) {
                tex.dispose();
                texture.set(null);
            }
        }
    }
}
