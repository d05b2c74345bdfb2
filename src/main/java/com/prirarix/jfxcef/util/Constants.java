/*
 * Shared numeric values for frame pacing and for keyboard and mouse event data. The key event
 * types are consecutive codes, and each modifier flag is a distinct single bit.
 */
package com.prirarix.jfxcef.util;

public class Constants {

    /**
     * Integer division makes this 16 ms rather than 16.67, which is slightly faster than 60 frames
     * per second.
     */
    public static final long MAX_FRAME_INTERVAL = 1000L / 60;

    public static final int KEYEVENT_RAWKEYDOWN = 0;
    public static final int KEYEVENT_KEYDOWN = 1;
    public static final int KEYEVENT_KEYUP = 2;
    public static final int KEYEVENT_CHAR = 3;
    /**
     * The flags combine with bitwise OR, so Shift plus Control is 2 | 4 = 6. Test one flag with
     * (flags & EVENTFLAG_SHIFT_DOWN) != 0.
     */
    public static final int EVENTFLAG_NONE = 0;
    public static final int EVENTFLAG_CAPS_LOCK_ON = 1;
    public static final int EVENTFLAG_SHIFT_DOWN = 2;
    public static final int EVENTFLAG_CONTROL_DOWN = 4;
    public static final int EVENTFLAG_ALT_DOWN = 8;
    public static final int EVENTFLAG_LEFT_MOUSE_BUTTON = 16;
    public static final int EVENTFLAG_MIDDLE_MOUSE_BUTTON = 32;
    public static final int EVENTFLAG_RIGHT_MOUSE_BUTTON = 64;
    /**
     * Mac OS-X command key.
     */
    public static final int EVENTFLAG_COMMAND_DOWN = 128;
    public static final int EVENTFLAG_NUM_LOCK_ON = 256;
    public static final int EVENTFLAG_IS_KEY_PAD = 512;
    public static final int EVENTFLAG_IS_LEFT = 1024;
    public static final int EVENTFLAG_IS_RIGHT = 2048;

    private Constants() {
        throw new IllegalStateException("Utility class");
    }

}
