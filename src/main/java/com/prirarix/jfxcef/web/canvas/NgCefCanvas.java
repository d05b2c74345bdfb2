/*
 * Render-side peer that keeps a whole-canvas BGRA image buffer at the main screen's render scale
 * and draws it as a texture. updateBounds must run before anything is drawn, because it allocates
 * that buffer and fills it with opaque white. On each render pass, every frame queued by CefCanvas
 * is polled and its rows are written into the buffer. The frame's items go back to the pool, and
 * the buffer is uploaded to a texture. The texture is then drawn stretched to the target size. The
 * queue and the pool are used under the canvas's monitor, while the buffer and the texture are
 * used under this peer's monitor.
 */
package com.prirarix.jfxcef.web.canvas;

import com.prirarix.jfxcef.util.JavaFxUtils;
import com.sun.glass.ui.Screen;
import com.sun.javafx.sg.prism.NGCanvas;
import com.sun.prism.CompositeMode;
import com.sun.prism.Graphics;
import com.sun.prism.Image;
import com.sun.prism.ResourceFactory;
import com.sun.prism.Texture;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.util.Pair;

public class NgCefCanvas extends NGCanvas {

  private final CefCanvas cefCanvas;

  private final CefFrameDataPool pool;

  private final LinkedList<CefFrame> frameQueue;

  /**
   * 系统屏幕渲染放大比例 伸展和收缩的因子.
   */
  private final float renderScaleX;
  /**
   * Both factors are read once from the main screen when the peer is built and do not follow later
   * screen changes.
   */
  private final float renderScaleY;
  /**
   * 目标宽度.
   */
  private volatile int targetWidth = 0;
  /**
   * 目标高度.
   */
  private volatile int targetHeight = 0;

  private final AtomicReference<Texture> texture = new AtomicReference<>(); // 渲染的贴图

  /**
   * 图像刷写总的宽度.
   */
  private volatile int imageBufferWidth;
  /**
   * 图像刷写总的高度.
   */
  private volatile int imageBufferHeight;

  private final AtomicReference<ByteBuffer> imageBuffer = new AtomicReference<>(); // 图像缓存


  public NgCefCanvas(CefCanvas canvas) {
    this.cefCanvas = canvas;
    this.pool = canvas.getFrameDataPool();
    this.frameQueue = canvas.getFrameQueue();
    Pair<Float, Float> renderScale = JavaFxUtils.getScreenRenderScale(Screen.getMainScreen());
    renderScaleX = renderScale.getKey();
    renderScaleY = renderScale.getValue();
  }

  public synchronized void updateBounds(int width, int height) {
    // An unchanged size returns here without reallocating the buffer or calling geometryChanged.
    boolean isChanged = this.targetWidth != width || this.targetHeight != height;
    if (!isChanged) {
      return;
    }

    synchronized (this) {
      this.targetWidth = width;
      this.targetHeight = height;

      // The buffer is sized in device pixels, e.g. a width of 800 at scale 1.5 gives 1200.
      int imageWidth = (int) Math.ceil(width * renderScaleX);
      int imageHeight = (int) Math.ceil(height * renderScaleY);

      int size = imageWidth * imageHeight * 4;
      // A fresh heap buffer replaces the old one, whose position and limit are merely reset.
      ByteBuffer byteBuffer = this.imageBuffer.getAndSet(ByteBuffer.allocate(size));
      // 清空交换后的旧缓存
      if (byteBuffer != null) {
        byteBuffer.clear();
      }
      // 设置缓存图像大小
      this.imageBufferWidth = imageWidth;
      this.imageBufferHeight = imageHeight;

      // 清空缓存中的数据
      resetCanvas(this.imageBuffer.get());
    }


    this.geometryChanged();
  }

  public void updateView() {
    this.geometryChanged();
  }

  @Override
  protected synchronized void renderContent(Graphics graphics) {

    Texture renderedTexture;
    boolean hasMore;
    // Each polled frame updates the buffer and the texture in turn, and the last returned texture
    // is the one drawn; with an empty queue a null frame just re-uploads the unchanged buffer.
    do {
      CefFrame frame;
      synchronized (this.cefCanvas) {
        // Every frame queued before this pass is applied in it, so none waits for a later paint.
        frame = this.frameQueue.poll();
        hasMore = !this.frameQueue.isEmpty();
      }
      renderedTexture = renderContentTexture(graphics, frame);
    } while (hasMore);
    // The result is null when no buffer exists yet or when the last polled frame was rejected.
    if (renderedTexture == null) {
      return;
    }

    synchronized (this) {
      try {
        renderedTexture.lock();
        // SRC replaces destination pixels instead of blending; the default SRC_OVER is restored
        // afterwards.
        graphics.setCompositeMode(CompositeMode.SRC);
        // The whole device-pixel image is mapped onto the logical target size, e.g. 1200 pixels
        // drawn into 800 units at scale 1.5.
        graphics.drawTexture(renderedTexture, 0, 0, targetWidth, targetHeight, 0, 0,
            imageBufferWidth, imageBufferHeight);
        graphics.setCompositeMode(CompositeMode.SRC_OVER);
      } finally {
        renderedTexture.unlock();
      }
    }

  }

  public synchronized void dispose() {

    ByteBuffer buffer = this.imageBuffer.get();
    if (buffer != null) {
      buffer.clear();
      this.imageBuffer.set(null);
    }

    Texture tex = this.texture.get();
    if (tex != null) {
      tex.dispose();
      this.texture.set(null);
    }


  }

  private synchronized Texture renderContentTexture(Graphics graphics, CefFrame frame) {

    Texture tex = this.texture.get();
    ByteBuffer buffer = this.imageBuffer.get();
    int bufferWidth = this.imageBufferWidth;
    int bufferHeight = this.imageBufferHeight;

    if (buffer == null) {
      return null;
    }
    if (frame != null) {
      // 从参数中得到x和y坐标与w和h宽高
      int x = frame.getX();
      int y = frame.getY();
      int w = frame.getWidth();
      int h = frame.getHeight();

      // 复写刷新图片像素
      int rowLength = w * 4;
      int srcArrayId = 0;
      int srcArrayPos = 0;
      List<byte[]> dataItems = frame.getData();
      // A frame captured for a larger image, or whose rectangle does not fit the rows of this one,
      // would write past the buffer or across its rows, so its items are returned unused.
      if (frame.getSize() > buffer.capacity() || x + w > bufferWidth || y + h > bufferHeight) {
        // 丢弃帧, 数据项放回池中
        synchronized (this.cefCanvas) {
          this.pool.returnItems(dataItems);
        }
        return null;
      }
      for (int row = 0; row < h; row++) {
        // 缓存图像,
        int startIndex = ((y + row) * bufferWidth + x) * 4;
        buffer.position(startIndex);

        byte[] srcArray = dataItems.get(srcArrayId);
        // Items are read in the same packed order the producer wrote them, including the split of
        // a row across two items.
        int remaining = CefFrameDataFactory.ITEM_SIZE - srcArrayPos;
        if (rowLength <= remaining) {
          buffer.put(srcArray, srcArrayPos, rowLength);
          srcArrayPos += rowLength;
        } else {
          buffer.put(srcArray, srcArrayPos, remaining);
          int part2Length = rowLength - remaining;
          ++srcArrayId;
          srcArray = dataItems.get(srcArrayId);
          buffer.put(srcArray, 0, part2Length);
          srcArrayPos = part2Length;
        }
      }
      // 将数据项放回池中
      synchronized (this.cefCanvas) {
        this.pool.returnItems(dataItems);
      }
      // Clearing the list drops the frame's references to arrays that now belong to the pool
      // again.
      frame.getData().clear();
    }

    buffer.rewind();
    // 将ByteBuffer转换为BGRA预乘图像
    Image img = Image.fromByteBgraPreData(buffer, bufferWidth, bufferHeight, bufferWidth * 4);

    // A texture whose content size no longer matches the buffer, e.g. after updateBounds, is
    // disposed and recreated.
    if ((tex != null) && ((bufferWidth != tex.getContentWidth())
        || (bufferHeight != tex.getContentHeight()))) {
      tex.dispose();
      tex = null;
    }

    if (tex == null) {
      // 创建贴图
      ResourceFactory factory = graphics.getResourceFactory();
      tex = factory.createTexture(img, Texture.Usage.STATIC, Texture.WrapMode.CLAMP_NOT_NEEDED);
    } else {
      // 更新贴图
      tex.lock();
      tex.update(img);
    }
    // This single unlock serves both branches, the newly created texture and the explicitly locked
    // one.
    tex.unlock();

    synchronized (this) {
      this.texture.set(tex);
    }
    return tex;

  }

  private void resetCanvas(ByteBuffer fullImageBuf) {
    fullImageBuf.rewind();
    int size = fullImageBuf.capacity();
    for (int i = 0; i < size; ++i) {
      // Writes one byte at a time from position zero up to the capacity.
      fullImageBuf.put((byte) 0xFF); // 白色不透明
    }
  }

}
