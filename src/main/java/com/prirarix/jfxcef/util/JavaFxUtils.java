/*
 * Helpers for JavaFX threading and screen scaling. The scale is read through reflection on the
 * internal glass Screen class, using whichever scale methods that class has.
 */
package com.prirarix.jfxcef.util;

import com.sun.glass.ui.Screen;

import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.util.Pair;

public class JavaFxUtils {

    private JavaFxUtils() {}

    /**
     * Throws IllegalStateException naming the calling thread unless it is the JavaFX application
     * thread.
     */
    public static void checkFxUserThread() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("Not on FX application thread; currentThread = " + Thread.currentThread().getName());
        }
    }

    /**
     * Tries getRenderScale first and uses its single value for both axes. If that method does not
     * exist, it reads getPlatformScaleX and getPlatformScaleY separately.
     */
    public static Pair<Float, Float> getScreenRenderScale(Screen screen) {
        try {
            Method method = Screen.class.getMethod("getRenderScale");
            float renderScaleX = (float) method.invoke(screen);
            return new Pair<>(renderScaleX, renderScaleX);
        } catch (NoSuchMethodException ignore) {
            try {
                Method method = Screen.class.getMethod("getPlatformScaleX");
                float renderScaleX = (float) method.invoke(screen);
                method = Screen.class.getMethod("getPlatformScaleY");
                float renderScaleY = (float) method.invoke(screen);
                return new Pair<>(renderScaleX, renderScaleY);
            } catch (Exception e) {
                throw new RuntimeException("未找到 getRenderScale 方法", e);
            }
        } catch (Exception e) {
            throw new RuntimeException("未找到 getRenderScale 方法", e);
        }
    }

}
