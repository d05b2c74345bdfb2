package com.prirarix.jfxcef.web.event;

/**
 * @className: BaseEventAdapter
 * @description: 事件监听器统一继承类
 */
public abstract class BaseEventAdapter {

    /**
     * Stays 0 until setBrowserId is called.
     */
    private long browserId;

    /**
     * <p>获取浏览器ID</p>
     *
     * @return long
     */
    public long getBrowserId() {
        return browserId;
    }

    /**
     * <p>设置浏览器ID</p>
     *
     * @param browserId 浏览器ID
     */
    public void setBrowserId(long browserId) {
        this.browserId = browserId;
    }

    /**
     * <p>接收事件, 默认不接收</p>
     *
     * @param browserId 浏览器ID
     * @return boolean true: 接收事件, false: 不接收事件
     */
    public boolean accept(long browserId) {
        // Returns false for every browser ID, so a subclass must override this to receive any
        // event at all.
        return false;
    }
}
