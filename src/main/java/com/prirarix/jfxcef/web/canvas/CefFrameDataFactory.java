/*
 * Makes the pooled frame data items: each is a fresh 1 MiB (1 << 20 bytes) byte array, wrapped in
 * a default pooled object.
 */
package com.prirarix.jfxcef.web.canvas;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/***
 * 帧数据项工厂（每项1M）.
 *
 */
public class CefFrameDataFactory extends BasePooledObjectFactory<byte[]> {

  public static final int ITEM_SIZE = 1 << 20; // 1M

  @Override
  public byte[] create() {
    return new byte[ITEM_SIZE];
  }

  @Override
  public PooledObject<byte[]> wrap(byte[] data) {
    return new DefaultPooledObject<>(data);
  }

}
