/*
 * Turns a native context-menu callback into a ContextMenuEvent and hands it to registered
 * listeners. runContextMenu receives parallel arrays of command ids and enabled flags, pairs them
 * by index into menu items labelled from a static id-to-label table, and then offers the single
 * event to listeners until one consumes it. Listeners are kept in a per-instance set that the add,
 * remove and removeAllListeners methods edit.
 */
package com.prirarix.jfxcef.jni.handler;

import com.prirarix.jfxcef.web.event.BaseEventAdapter;
import com.prirarix.jfxcef.web.event.menu.ContextMenuEvent;
import com.prirarix.jfxcef.web.event.menu.ContextMenuEventAdapter;
import com.prirarix.jfxcef.web.event.menu.ContextMenuEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 右键菜单句柄
 */
public class ContextMenuHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextMenuHandler.class);

    /**
     * Labels for known command ids, filled once in the static block; ids absent from it get a null
     * label.
     */
    private static final Map<Integer, String> commandLabelMap;

    /**
     * A HashSet, so adding the same listener twice keeps one entry, and the order in which
     * listeners are tried is not fixed.
     */
    private Set<ContextMenuEventListener> contextMenuEventListeners;

    static {
        commandLabelMap = new HashMap<>();
        commandLabelMap.put(-1, "\u5206\u9694\u7b26");
        commandLabelMap.put(100, "\u540e\u9000");
        commandLabelMap.put(101, "\u524d\u8fdb");
        commandLabelMap.put(110, "\u64a4\u6d88");
        commandLabelMap.put(111, "\u91cd\u505a");
        commandLabelMap.put(112, "\u526a\u5207");
        commandLabelMap.put(113, "\u590d\u5236");
        commandLabelMap.put(114, "\u7c98\u8d34");
        commandLabelMap.put(116, "\u5168\u9009");
        commandLabelMap.put(131, "\u6253\u5370");
        commandLabelMap.put(132, "\u67e5\u770b\u6e90\u7801");
    }

    public ContextMenuHandler() {
        this.contextMenuEventListeners = new HashSet<>();
    }

    /**
     * 运行右键菜单回调
     *
     * @param browserId             浏览器句柄
     * @param frameId               frame句柄
     * @param xCoordinate           x坐标
     * @param yCoordinate           y坐标
     * @param menuItemCommandList   右键菜单命令列表
     * @param menuItemEnabledList   右键菜单是否有效
     */
    public void runContextMenu(final long browserId, final long frameId, final int xCoordinate, final int yCoordinate,
            final int[] menuItemCommandList, final boolean[] menuItemEnabledList) {
        // frameId is only logged here; it is not passed on in the event.
        LOGGER.debug("cef runContextMenu, browserId:{}, frameId:{}, x:{}, y:{}", browserId, frameId, xCoordinate, yCoordinate);
        fireContextMenuEvent(browserId, xCoordinate, yCoordinate, menuItemCommandList, menuItemEnabledList);
    }

    public void addContextMenuEventListener(ContextMenuEventListener contextMenuEventListener) {
        contextMenuEventListeners.add(contextMenuEventListener);
    }

    public void removeContextMenuEventListener(ContextMenuEventListener contextMenuEventListener) {
        contextMenuEventListeners.remove(contextMenuEventListener);
    }

    public void removeAllListeners() {
        contextMenuEventListeners.clear();
    }

    private void fireContextMenuEvent(final long browserId, final int xCoordinate, final int yCoordinate, final int[] menuItemCommandList, final boolean[] menuItemEnabledList) {
        Point2D coordinate = new Point2D(xCoordinate, yCoordinate);
        List<ContextMenuEvent.CefMenuItem> menuItemList = new ArrayList<>();
        // Both arrays are read at index i, so the enabled array must be at least as long as the
        // command array or this throws ArrayIndexOutOfBoundsException; extra enabled flags are
        // ignored. An empty command array yields an event with no items.
        for (int i = 0; i < menuItemCommandList.length; i++) {
            ContextMenuEvent.CefMenuItem menuItem = new ContextMenuEvent.CefMenuItem();
            menuItem.setCommandId(menuItemCommandList[i]);
            // For example, an id of 999 is not in the table and gives an item with command 999 and
            // a null label.
            menuItem.setLabel(commandLabelMap.get(menuItemCommandList[i]));
            menuItem.setEnabled(menuItemEnabledList[i]);
            menuItemList.add(menuItem);
        }
        ContextMenuEvent event = new ContextMenuEvent(this, coordinate, menuItemList);
        event.setBrowserId(browserId);
        for (ContextMenuEventListener listener : this.contextMenuEventListeners) {
            // Plain listeners that are not ContextMenuEventAdapter instances never receive context
            // menu events.
            if (!(listener instanceof ContextMenuEventAdapter)) {
                continue;
            }
            BaseEventAdapter adapter = (BaseEventAdapter) listener;
            // A listener runs when its adapter is bound to this browser id or when accept approves
            // the id; it is skipped only if both checks fail.
            if (adapter.getBrowserId() != browserId && !adapter.accept(browserId)) {
                continue;
            }
            listener.handle(event);
            // The first listener to consume the event stops delivery to the rest.
            if (event.isConsumed()) {
                break;
            }
        }
    }
}
