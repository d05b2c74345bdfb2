/*
 * Default download listener whose handle returns true for any event, so downloads are allowed
 * unless a subclass overrides handle.
 */
package com.prirarix.jfxcef.web.event.downlaad;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: DownloadEventAdapter
 * @description: 下载事件默认实现，默认允许下载
 */
public class DownloadEventAdapter extends BaseEventAdapter implements DownloadEventListener {
    @Override
    public boolean handle(DownloadEvent event) {
        return true;
    }
}
