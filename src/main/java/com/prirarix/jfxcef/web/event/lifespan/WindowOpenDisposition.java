/*
 * Maps the integer codes 1 to 10 to window-open dispositions; get looks a code up by value and
 * falls back to UNKNOWN.
 */
package com.prirarix.jfxcef.web.event.lifespan;

import java.util.Arrays;
import java.util.Optional;

/**
 * @className: WindowOpenDisposition
 * @description: 窗口打开方式, 未知的值映射为UNKNOWN
 */
public enum WindowOpenDisposition {

    UNKNOWN(1),
    CURRENT_TAB(2),
    SINGLETON_TAB(3),
    NEW_FOREGROUND_TAB(4),
    NEW_BACKGROUND_TAB(5),
    NEW_POPUP(6),
    NEW_WINDOW(7),
    SAVE_TO_DISK(8),
    OFF_THE_RECORD(9),
    IGNORE_ACTION(10);

    private Integer value;

    WindowOpenDisposition(Integer value) {
        this.value = value;
    }

    /**
     * Scans the constants in order, comparing with equals; get(4) gives NEW_FOREGROUND_TAB, while
     * null, 0 or 11 all match nothing and give UNKNOWN.
     */
    public static WindowOpenDisposition get(Integer value) {
        Optional<WindowOpenDisposition> op =
                Arrays.asList(WindowOpenDisposition.values()).stream()
                        .filter(p -> p.getValue().equals(value))
                        .findFirst();
        return op.orElseGet(() -> UNKNOWN);
    }

    public Integer getValue() {
        return value;
    }
}
