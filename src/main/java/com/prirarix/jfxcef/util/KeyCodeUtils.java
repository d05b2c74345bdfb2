/*
 * Translates JavaFX KeyCode values into the integer key codes named by the VK_ constants. Keys
 * whose JavaFX code differs from the wanted value get an explicit case, and every other key falls
 * through to KeyCode.getCode().
 */
package com.prirarix.jfxcef.util;

import javafx.scene.input.KeyCode;

public class KeyCodeUtils {

    /**
     * JavaFX gives DELETE the code 127 and PERIOD the code 46. Without these cases, Delete would
     * send 127 and the period key would be read as Delete.
     */
    private static final int VK_DELETE = 46;
    private static final int VK_PERIOD = 190;
    private static final int VK_OPEN_BRACKET = 219;
    private static final int VK_CLOSE_BRACKET = 221;
    private static final int VK_RETURN = 13;
    private static final int VK_COMMA = 188;
    private static final int VK_OEM_MINUS = 189;
    private static final int VK_OEM_PLUS = 187;
    private static final int VK_OEM_1 = 186;
    private static final int VK_SLASH = 191;
    private static final int VK_BACK_SLASH = 220;
    private static final int VK_PRINTSCREEN = 44;
    private static final int VK_INSERT = 45;

    private KeyCodeUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static int getWindowsKeyCode(KeyCode keyCode) {
        switch (keyCode) {
            case DELETE:
                return VK_DELETE;
            case PERIOD:
                return VK_PERIOD;
            case OPEN_BRACKET:
                return VK_OPEN_BRACKET;
            case CLOSE_BRACKET:
                return VK_CLOSE_BRACKET;
            case ENTER:
                // JavaFX reports ENTER as 10, so it is mapped explicitly to 13.
                return VK_RETURN;
            case COMMA:
                return VK_COMMA;
            case MINUS:
                // The main-keyboard minus key; the keypad's SUBTRACT keeps its own code 109.
                return VK_OEM_MINUS;
            case EQUALS:
                return VK_OEM_PLUS;
            case SEMICOLON:
                return VK_OEM_1;
            case SLASH:
                return VK_SLASH;
            case BACK_SLASH:
                return VK_BACK_SLASH;
            case PRINTSCREEN:
                return VK_PRINTSCREEN;
            case INSERT:
                return VK_INSERT;
            default:
                // Other keys keep their JavaFX code; for example, KeyCode.A gives 65.
                return keyCode.getCode();
        }
    }

}
