package com.prirarix.jfxcef.web.event.downlaad;

import java.util.EventListener;

/**
 * @className: DownloadEventListener
 * @description: 下载事件
 */
public interface DownloadEventListener extends EventListener {

    /**
     * <p>处理下载事件</p>
     *
     * @param event 下载事件对象
     * @return boolean true: 允许下载，false：不允许下载
     */
    boolean handle(DownloadEvent event);
}
