package com.prirarix.jfxcef.web.interfaces;

/**
 * 打印池
 */
public interface IPrintPool {

    /**
     * 获取打印的队列，然后通过策略进行打印
     */
    void printPool();
}
