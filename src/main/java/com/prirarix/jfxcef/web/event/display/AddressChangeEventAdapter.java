/*
 * Empty-bodied address-change listener that inherits browserId storage and an accept that returns
 * false; subclasses override handle.
 */
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;

/**
 * @className: AddressChangeEventAdapter
 */
public class AddressChangeEventAdapter extends BaseEventAdapter implements AddressChangeEventListener {
    @Override
    public void handle(AddressChangeEvent event) {

    }
}
