/*
 * Callback contract for address-change events, delivered to implementers through the single handle
 * method.
 */
package com.prirarix.jfxcef.web.event.display;

import java.util.EventListener;

/**
 * @className: AddressChangeEventListener
 * @description: 地址发生变化事件
 */
public interface AddressChangeEventListener extends EventListener {

    void handle(AddressChangeEvent event);
}
