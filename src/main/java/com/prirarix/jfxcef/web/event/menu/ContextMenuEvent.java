/*
 * Immutable event for a context menu that is about to open: the point where it appears and its
 * items, each a mutable CefMenuItem with a command id, a label and an enabled flag. The list
 * reference is stored as given, so changes the caller makes to it later show through getMenuItems.
 */
package com.prirarix.jfxcef.web.event.menu;

import com.prirarix.jfxcef.web.event.BaseEvent;

import java.util.List;

import javafx.geometry.Point2D;

/**
 * 上下文菜单事件
 */
public class ContextMenuEvent extends BaseEvent {

    private final Point2D coordinate;

    private final List<CefMenuItem> menuItems;

    public ContextMenuEvent(Object source, Point2D coordinate, List<CefMenuItem> menuItems) {
        super(source);
        this.coordinate = coordinate;
        this.menuItems = menuItems;
    }

    public Point2D getCoordinate() {
        return coordinate;
    }

    public List<CefMenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * 右键菜单项
     */
    public static class CefMenuItem {

        /**
         * Negative ids such as -1 are kept exactly as the handler passes them.
         */
        private int commandId;

        /**
         * May be null when the handler has no label for the command id.
         */
        private String label;

        private boolean enabled;

        public int getCommandId() {
            return commandId;
        }

        public void setCommandId(int commandId) {
            this.commandId = commandId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
