/*
 * Event holding three flags: whether loading is in progress and whether back and forward
 * navigation are possible. The constructor sets all three together, and each can be changed later
 * through its own setter.
 */
package com.prirarix.jfxcef.web.event.load;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * @className: LoadingStateChangeEvent
 * @description: 加载状态改变事件
 */
public class LoadingStateChangeEvent extends BaseEvent {

    private boolean isLoading;
    private boolean canGoBack;
    private boolean canGoForward;

    public LoadingStateChangeEvent(Object source, boolean isLoading, boolean canGoBack, boolean canGoForward) {
        super(source);
        this.isLoading = isLoading;
        this.canGoBack = canGoBack;
        this.canGoForward = canGoForward;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Bean-style setter paired with isLoading(); it writes the isLoading field.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isCanGoBack() {
        return canGoBack;
    }

    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    public boolean isCanGoForward() {
        return canGoForward;
    }

    public void setCanGoForward(boolean canGoForward) {
        this.canGoForward = canGoForward;
    }

    /**
     * Builds a debug string of the three flags only; the source, browser ID and consumed state
     * from BaseEvent are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LoadEvent{");
        sb.append(", isLoading=").append(isLoading);
        sb.append(", canGoBack=").append(canGoBack);
        sb.append(", canGoForward=").append(canGoForward);
        sb.append('}');
        return sb.toString();
    }
}
