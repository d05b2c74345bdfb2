/*
 * Receives four kinds of display callbacks from the native side: console messages, address
 * changes, title changes and full-screen switches. Each kind becomes its own event type and has
 * its own listener set. Each fire method builds one event tagged with the browser id and offers it
 * only to listeners that are the matching adapter type and are bound to or accept that browser.
 * Delivery stops at the first listener that consumes the event. The add and remove methods edit
 * one set each, while removeAllListeners empties all four.
 */
package com.prirarix.jfxcef.jni.handler;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;
import com.prirarix.jfxcef.web.event.display.AddressChangeEvent;
import com.prirarix.jfxcef.web.event.display.AddressChangeEventAdapter;
import com.prirarix.jfxcef.web.event.display.AddressChangeEventListener;
import com.prirarix.jfxcef.web.event.display.ConsoleEvent;
import com.prirarix.jfxcef.web.event.display.ConsoleEventAdapter;
import com.prirarix.jfxcef.web.event.display.ConsoleEventListener;
import com.prirarix.jfxcef.web.event.display.FullScreenEvent;
import com.prirarix.jfxcef.web.event.display.FullScreenEventAdapter;
import com.prirarix.jfxcef.web.event.display.FullScreenEventListener;
import com.prirarix.jfxcef.web.event.display.TitleChangeEvent;
import com.prirarix.jfxcef.web.event.display.TitleChangeEventAdapter;
import com.prirarix.jfxcef.web.event.display.TitleChangeEventListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 标题/地址/提示 句柄
 */
public class DisplayHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisplayHandler.class);

    /**
     * Separate sets per event kind mean a listener registered for one kind never receives the
     * others; as HashSets they collapse duplicates and give no fixed delivery order.
     */
    private final Set<ConsoleEventListener> consoleEventListeners;
    private final Set<AddressChangeEventListener> addressChangeEventListeners;
    private final Set<TitleChangeEventListener> titleChangeEventListeners;
    private final Set<FullScreenEventListener> fullScreenEventListeners;

    public DisplayHandler() {
        this.consoleEventListeners = new HashSet<>();
        this.addressChangeEventListeners = new HashSet<>();
        this.titleChangeEventListeners = new HashSet<>();
        this.fullScreenEventListeners = new HashSet<>();
    }

    /**
     * 日志回调
     *
     * @param browserId 浏览器句柄
     * @param level     日志等级
     * @param message   日志信息
     * @param source    页面路径
     * @param line      行号
     */
    public void onConsoleMessage(final long browserId, final int level, final String message, final String source, final int line) {
        // source is logged here but dropped from the event, which carries only level, message and
        // line.
        LOGGER.debug("cef onConsoleMessage, browserId:{}, level:{}, message:{}, source:{}, line:{}", browserId, level, message, source, line);
        fireConsoleEvent(browserId, level, message, line);
    }

    /**
     * 地址变更回调
     *
     * @param browserId 浏览器句柄
     * @param frameId   框架id
     * @param url       新的页面地址
     */
    public void onAddressChange(final long browserId, final long frameId, final String url) {
        // frameId is only logged, so listeners cannot tell which frame changed address.
        LOGGER.debug("cef onAddressChange, browserId:{}, frameId:{}, url:{}", browserId, frameId, url);
        fireAddressChangeEvent(browserId, url);
    }

    /**
     * 标题变更回调
     *
     * @param browserId 浏览器句柄
     * @param title     页面标题
     */
    public void onTitleChange(final long browserId, final String title) {
        LOGGER.debug("cef onTitleChange, browserId:{}, title:{}", browserId, title);
        fireTitleChangeEvent(browserId, title);
    }

    /**
     * Logs the flag and forwards it unchanged to full-screen listeners.
     */
    public void onFullScreenModeChange(final long browserId, final boolean isFullScreen) {
        LOGGER.debug("cef onFullScreenModeChange, browserId:{}, isFullScreen:{}", browserId, isFullScreen);
        fireFullScreenEvent(browserId, isFullScreen);
    }


    public void addConsoleEventListener(ConsoleEventListener consoleEventListener) {
        consoleEventListeners.add(consoleEventListener);
    }

    public void removeConsoleEventListener(ConsoleEventListener consoleEventListener) {
        consoleEventListeners.remove(consoleEventListener);
    }

    public void addAddressChangeEventListener(AddressChangeEventListener addressChangeEventListener) {
        addressChangeEventListeners.add(addressChangeEventListener);
    }

    public void removeAddressChangeEventListener(AddressChangeEventListener addressChangeEventListener) {
        addressChangeEventListeners.remove(addressChangeEventListener);
    }

    public void addTitleChangeEventListener(TitleChangeEventListener titleChangeEventListener) {
        titleChangeEventListeners.add(titleChangeEventListener);
    }

    public void removeTitleChangeEventListener(TitleChangeEventListener titleChangeEventListener) {
        titleChangeEventListeners.remove(titleChangeEventListener);
    }

    public void addFullScreenEventListener(FullScreenEventListener fullScreenEventListener) {
        fullScreenEventListeners.add(fullScreenEventListener);
    }

    public void removeFullScreenEventListener(FullScreenEventListener fullScreenEventListener) {
        fullScreenEventListeners.remove(fullScreenEventListener);
    }

    /**
     * Clears every kind at once; there is no per-kind clear.
     */
    public void removeAllListeners() {
        consoleEventListeners.clear();
        addressChangeEventListeners.clear();
        titleChangeEventListeners.clear();
        fullScreenEventListeners.clear();
    }

    /**
     * The event carries the numeric level exactly as received, with no mapping to a named
     * severity.
     */
    private void fireConsoleEvent(final long browserId, final int level, final String message, final int line) {
        ConsoleEvent event = new ConsoleEvent(this, level, message, line);
        event.setBrowserId(browserId);
        for (ConsoleEventListener listener : consoleEventListeners) {
            // A plain ConsoleEventListener that is not a ConsoleEventAdapter is skipped, so only
            // adapters receive console events.
            if (!(listener instanceof ConsoleEventAdapter)) {
                continue;
            }

            BaseEventAdapter adapter = (BaseEventAdapter) listener;
            // Skipped only when the adapter is bound to a different browser id and its accept
            // method also rejects this one; passing either check is enough.
            if (adapter.getBrowserId() != browserId && !adapter.accept(browserId)) {
                continue;
            }

            listener.handle(event);
            // Once a listener consumes the event, later listeners in the set do not see it;
            // because set order is not fixed, which listeners miss it can vary.
            if (event.isConsumed()) {
                break;
            }
        }
    }

    /**
     * Uses the same filter and consume rules as console dispatch and carries only the new url.
     */
    private void fireAddressChangeEvent(final long browserId, final String url) {
        AddressChangeEvent event = new AddressChangeEvent(this, url);
        event.setBrowserId(browserId);
        for (AddressChangeEventListener listener : addressChangeEventListeners) {
            if (!(listener instanceof AddressChangeEventAdapter)) {
                continue;
            }

            BaseEventAdapter adapter = (BaseEventAdapter) listener;
            if (adapter.getBrowserId() != browserId && !adapter.accept(browserId)) {
                continue;
            }

            listener.handle(event);
            if (event.isConsumed()) {
                break;
            }
        }
    }

    /**
     * Uses the same filter and consume rules and carries the new title.
     */
    private void fireTitleChangeEvent(final long browserId, final String title) {
        TitleChangeEvent event = new TitleChangeEvent(this, title);
        event.setBrowserId(browserId);
        for (TitleChangeEventListener listener : titleChangeEventListeners) {
            if (!(listener instanceof TitleChangeEventAdapter)) {
                continue;
            }

            BaseEventAdapter adapter = (BaseEventAdapter) listener;
            if (adapter.getBrowserId() != browserId && !adapter.accept(browserId)) {
                continue;
            }

            listener.handle(event);
            if (event.isConsumed()) {
                break;
            }
        }
    }

    /**
     * Uses the same filter and consume rules and carries the full-screen flag.
     */
    private void fireFullScreenEvent(final long browserId, final boolean isFullScreen) {
        FullScreenEvent fullScreenEvent = new FullScreenEvent(this, isFullScreen);
        fullScreenEvent.setBrowserId(browserId);
        for (FullScreenEventListener fullScreenEventListener : fullScreenEventListeners) {
            if (!(fullScreenEventListener instanceof FullScreenEventAdapter)) {
                continue;
            }

            BaseEventAdapter adapter = (BaseEventAdapter) fullScreenEventListener;
            if (adapter.getBrowserId() != browserId && !adapter.accept(browserId)) {
                continue;
            }

            fullScreenEventListener.handle(fullScreenEvent);
            if (fullScreenEvent.isConsumed()) {
                break;
            }
        }
    }
}
