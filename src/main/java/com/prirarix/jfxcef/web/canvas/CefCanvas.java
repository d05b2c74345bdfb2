/*
 * Turns paint events that carry a full BGRA frame and a dirty rectangle into queued CefFrame
 * objects that hold only the dirty rows. The rows are copied into pooled 1 MiB byte arrays, and
 * then the node's contents are marked dirty. When the node is synced, impl_updatePeer either
 * resizes the NgCefCanvas peer or asks it to redraw. On render, the peer drains the queue and
 * hands the arrays back to the pool. Both the queue and the pool are shared with the peer and are
 * touched under this canvas's monitor. After dispose, paint events are ignored.
 */
package com.prirarix.jfxcef.web.canvas;

import com.prirarix.jfxcef.web.event.render.PaintEvent;
import com.prirarix.jfxcef.web.event.render.Rectangle;
import com.prirarix.jfxcef.web.interfaces.ICanvas;
import com.prirarix.jfxcef.web.interfaces.IPrintPool;
import com.sun.javafx.scene.DirtyBits;
import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.sg.prism.NGNode;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CefCanvas extends Canvas implements ICanvas, IPrintPool {

  private static final Logger LOGGER = LoggerFactory.getLogger(CefCanvas.class);

  private static final int BYTES_PER_PIXEL = 4; // BGRA = 4 bytes

  /**
   * Set once by dispose and never cleared; handlePaintEvent reads it before taking the lock and
   * again under the lock before borrowing.
   */
  private volatile boolean disabled = false;

  private final NgCefCanvas ngCefCanvas;

  /**
   * Producer is handlePaintEvent and consumer is NgCefCanvas.renderContent; both touch it only
   * while holding this canvas's monitor.
   */
  private final LinkedList<CefFrame> frameQueue = new LinkedList<>();

  private final CefFrameDataPool frameDataPool = new CefFrameDataPool();

  public CefCanvas(int width, int height) {
    LOGGER.info("初始化CefCanvas");

    setWidth(width);
    setHeight(height);

    // impl_createPeer returns this field, so it is assigned before the helper is handed the method
    // references.
    this.ngCefCanvas = new NgCefCanvas(this);
    new CefCanvasHelper(this, this::impl_createPeer, this::impl_updatePeer);
  }

  public NGNode impl_createPeer() {
    return this.ngCefCanvas;
  }

  /**
   * 释放资源.
   */
  @Override
  public synchronized void dispose() {
    this.disabled = true;

    // Queued frames still hold borrowed items, so they go back to the pool before it is closed.
    for (CefFrame cefFrame : this.frameQueue) {
      if (cefFrame != null && cefFrame.getData() != null && !cefFrame.getData().isEmpty()) {
        this.frameDataPool.returnItems(cefFrame.getData());
      } else {
        LOGGER.error("cefFrame为空...");
      }
    }
    this.frameDataPool.close();
    this.frameQueue.clear();

    if (ngCefCanvas != null) {
      this.ngCefCanvas.dispose();
    }

  }

  @Override
  public void handlePaintEvent(PaintEvent event) {
    if (disabled) {
      return;
    }
    // 当前FxCefCanvas不可见时，丢弃帧
    if (!isTreeReallyVisible()) {
      LOGGER.debug("丢弃帧, 原因：CefCanvas不可见");
      return;
    }

    int width = event.getWidth();
    Rectangle dirtyRect = event.getDirtyRect();
    int x = dirtyRect.getX();
    int y = dirtyRect.getY();
    int w = dirtyRect.getWidth();
    int h = dirtyRect.getHeight();

    synchronized (this) {
      // 判断数据池空闲项是否充足
      if (!frameDataPool.hasRemaining(w * h * BYTES_PER_PIXEL)) {
        LOGGER.debug("丢弃帧, 原因：帧数据池剩余容量不够");
        LOGGER.debug("frameDataPool: active:{}, idle:{}, total:{}", frameDataPool.getNumActive(),
            frameDataPool.getNumIdle(), frameDataPool.getMaxTotal());
        return; // 丢弃
      }
    }

    ByteBuffer directBuffer = event.getBuffer();
    directBuffer.rewind();
    // Capacity of the whole source frame, kept so the peer can reject frames captured for a larger
    // image than its own.
    int frameSize = directBuffer.capacity();

    synchronized (this) {
      // dispose() may have closed the pool since the unlocked check above.
      if (disabled) {
        return;
      }
      // 从数据池中取指定容量的数据项集合
      List<byte[]> dataItems = frameDataPool.borrowItems(w * h * BYTES_PER_PIXEL);
      int desArrayId = 0;
      int desArrayPos = 0;
      int rowLength = w * BYTES_PER_PIXEL;
      for (int row = 0; row < h; row++) {

        // The event width is the source row stride, e.g. with x=10, y=20 and width 800, row 0
        // starts at (20*800+10)*4 = 64040.
        directBuffer.position(((y + row) * width + x) * BYTES_PER_PIXEL);
        byte[] desArray = dataItems.get(desArrayId);
        // Rows are packed back to back across items, and a row that crosses an item boundary is
        // split between the tail of one item and the head of the next; one split per row is enough
        // while w*4 fits in an item.
        int remaining = CefFrameDataFactory.ITEM_SIZE - desArrayPos;
        if (rowLength <= remaining) {
          directBuffer.get(desArray, desArrayPos, rowLength);
          desArrayPos += rowLength;
        } else {
          directBuffer.get(desArray, desArrayPos, remaining);
          ++desArrayId;
          desArray = dataItems.get(desArrayId);
          int part2Length = rowLength - remaining;
          directBuffer.get(desArray, 0, part2Length);
          desArrayPos = part2Length;
        }

      }
      // 封装成CefFrame放入frameQueue中
      CefFrame cefFrame = new CefFrame(x, y, w, h, dataItems, frameSize);
      this.frameQueue.add(cefFrame);
    }

    // With NODE_CONTENTS dirty, the next sync reaches impl_updatePeer, which calls updateView on
    // the peer.
    NodeHelper.markDirty(this, DirtyBits.NODE_CONTENTS);
  }

  @Override
  public boolean isResizable() {
    return true;
  }

  public void impl_updatePeer() {
    // A geometry change takes precedence and goes through updateBounds; a contents-only change
    // just triggers a redraw.
    if (NodeHelper.isDirty(this, DirtyBits.NODE_GEOMETRY)) {
      NgCefCanvas peer = NodeHelper.getPeer(this);
      // Fractional sizes round up, e.g. 640.3 becomes 641.
      peer.updateBounds((int) Math.ceil(getWidth()), (int) Math.ceil(getHeight()));
    } else if (NodeHelper.isDirty(this, DirtyBits.NODE_CONTENTS)) {
      NgCefCanvas peer = NodeHelper.getPeer(this);
      peer.updateView();
    }
  }


  public CefFrameDataPool getFrameDataPool() {
    return frameDataPool;
  }

  /***
   * Window（主窗口）和CefCanvas都可见时才处理给定的OCB.
   */
  private boolean isTreeReallyVisible() {

    if (getScene() == null) {
      // 判断本身是否可见
      return false;
    }

    Window window = getScene().getWindow();
    if (window == null) {
      // 判断Scene是否在可见的窗体上
      return false;
    }

    // Only a Stage can report being iconified; other windows fall through to the visibility and
    // size checks.
    boolean isIconified = window instanceof Stage && ((Stage) window).isIconified();

    // 黑名单：最小化状态有Scene的visible布尔值设置没有生效。
    return NodeHelper.isTreeVisible(this) && !isIconified && (window.getWidth() > 0
        && window.getHeight() > 0);
  }

  /**
   * Returns the live queue, not a copy, so callers must lock this canvas while using it.
   */
  public LinkedList<CefFrame> getFrameQueue() {
    return frameQueue;
  }

  @Override
  public void printPool() {
    LOGGER.info("frameDataPool: active:{}, idle:{}, total:{}", this.frameDataPool.getNumActive(),
        this.frameDataPool.getNumIdle(), this.frameDataPool.getMaxTotal());
  }
}
