package com.prirarix.jfxcef.web.event.js;

/**
 * <p>js返回值监听器</p>
 *
 */
public interface JsReturnValueListener<T> {

    /**
     * <p>接收js返回值</p>
     *
     * @param returnValue 返回值
     */
    void onReturnValue(T returnValue);
}
