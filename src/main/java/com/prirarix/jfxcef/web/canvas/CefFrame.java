package com.prirarix.jfxcef.web.canvas;

import java.util.List;

/**
 * One dirty rectangle of a paint event, its pixels packed row by row into pooled 1 MiB items;
 * size is the byte size of the whole source image.
 */
public class CefFrame {

  private final int x;

  private final int y;

  private final int width;

  private final int height;

  /**
   * The last item is usually only partly filled, so the rectangle's size, not the list length,
   * tells how many bytes count.
   */
  private final List<byte[]> data;

  /**
   * This covers the whole source image, not just this rectangle.
   */
  private final int size;

  public CefFrame(int x, int y, int width, int height, List<byte[]> data, int size) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.data = data;
    this.size = size;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public List<byte[]> getData() {
    return data;
  }

  public int getSize() {
    return size;
  }
}
