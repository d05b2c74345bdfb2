/*
 * Pool of 1 MiB frame data arrays that hands out storage in whole items. A byte count is rounded
 * up to an item count. hasRemaining compares that count with the items not yet in use under the
 * total cap, borrowItems takes that many without waiting, and returnItems gives them back. Five
 * items are created up front, and an evictor later destroys items that stay idle too long.
 */
package com.prirarix.jfxcef.web.canvas;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 帧数据池.
 *
 */
public class CefFrameDataPool extends GenericObjectPool<byte[]> {

  private static final Logger LOGGER = LoggerFactory.getLogger(CefFrameDataPool.class);

  private static final int INIT_SIZE = 5;

  public CefFrameDataPool() {
    super(new CefFrameDataFactory());

    setMinIdle(INIT_SIZE);
    setMaxIdle(20);
    // The cap of 80 items bounds frame data in use at once to 80 MiB, and at most 20 idle items
    // are kept.
    setMaxTotal(80);

    for (int i = 0; i < INIT_SIZE; ++i) {
      try {
        // A failed pre-creation is logged and the pool simply starts with fewer idle items.
        addObject();
      } catch (Exception e) {
        LOGGER.error("cef初始化帧数据对象", e);
      }
    }

    // 1分钟一次检测，超过10秒的空闲对象销毁
    setTimeBetweenEvictionRunsMillis(60000L);
    setMinEvictableIdleTimeMillis(10000L);

  }

  /**
   * 判断数据池剩余容量是否超过需要的容量.
   * 
   * @param byteSize 存储字节长度
   * 
   * @return 是否超过
   */
  public boolean hasRemaining(int byteSize) {

    int num = computeItemNum(byteSize);
    // Counts both idle items and those the pool may still create, since the cap is on items in
    // use.
    int availableNum = getMaxTotal() - getNumActive();
    if (availableNum >= num) {
      return true;
    }
    return false;
  }

  /**
   * 此方法临界区为此处已经足够.
   * 
   * @param byteSize 存储字节长度
   * 
   * @return 数据项集合
   */
  public synchronized List<byte[]> borrowItems(int byteSize) {
    int num = computeItemNum(byteSize);
    List<byte[]> list = new ArrayList<>(num);
    for (int i = 0; i < num; ++i) {
      try {
        // A zero wait means an exhausted pool fails at once; a failed borrow is logged and
        // skipped, so the list can hold fewer than num items.
        byte[] item = borrowObject(0L);
        list.add(item);
      } catch (Exception e) {
        LOGGER.error("cef从帧数据池中取对象失败", e);
      }
    }
    LOGGER.debug("分配空间, byteSize:{}, 数据项数量：{}", byteSize, num);
    return list;
  }

  public synchronized void returnItems(List<byte[]> list) {
    for (byte[] item : list) {
      returnObject(item);
    }
  }

  private int computeItemNum(int byteSize) {
    // Ceiling division, e.g. 20000 bytes gives 1 item, exactly 1048576 gives 1, and 1048577 gives
    // 2; zero bytes gives 0.
    int num = byteSize / CefFrameDataFactory.ITEM_SIZE;
    int remainder = byteSize % CefFrameDataFactory.ITEM_SIZE;
    if (remainder > 0) {
      num += 1;
    }
    return num;
  }


}
