package com.prirarix.jfxcef;

import com.prirarix.jfxcef.web.ChromeCore;
import com.prirarix.jfxcef.web.ChromeWebEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Worker;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

/**
 * Starts JavaFX and the engine (the stand-in of stubs/cef) once per JVM, as a program does, and
 * shows views in real windows.
 */
public final class EngineTestSupport {

    /**
     * Read and set only under the class lock in startEngine, so ChromeCore.init runs once per JVM
     * across all test classes.
     */
    private static boolean started;

    private EngineTestSupport() {
    }

    public static synchronized void startEngine() throws Exception {
        if (!started) {
            FxTestSupport.startToolkit();
            ChromeCore.init();
            // init's own Platform.runLater starts the engine; this one runs after it.
            FxTestSupport.runFx(() -> { });
            started = true;
        }
    }

    /** Shows the view alone in a 400 x 300 window. */
    public static Stage show(Parent view) throws Exception {
        return FxTestSupport.onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(view, 400, 300));
            stage.show();
            return stage;
        });
    }

    /** A w x h BGRA image of one colour, as the engine paints it. */
    public static ByteBuffer image(int w, int h, Color color) {
        // Each channel from 0..1 is scaled to 0..255 and truncated: 1.0 gives 255, 0.5 gives 127.
        // Bytes go in B, G, R, A order; alpha is always opaque.
        byte[] bgra = {(byte) (color.getBlue() * 255), (byte) (color.getGreen() * 255),
                (byte) (color.getRed() * 255), (byte) 0xFF};
        // A direct buffer, 4 bytes per pixel: 400 x 300 needs 480,000 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4);
        for (int i = 0; i < w * h; i++) {
            pixels.put(bgra);
        }
        return pixels;
    }

    /** The colour of a pixel of the window's scene as the screen shows it. */
    public static Color pixel(Stage stage, int x, int y) throws Exception {
        // Robot works in screen coordinates: window position, plus the scene's offset inside the
        // window for title bar and borders, plus the point in the scene.
        return FxTestSupport.onFx(() -> new Robot().getPixelColor(
                stage.getX() + stage.getScene().getX() + x, stage.getY() + stage.getScene().getY() + y));
    }

    public static void waitForColor(Stage stage, Color color) throws Exception {
        // The centre of the 400 x 300 window made by show.
        waitForColor(stage, 200, 150, color);
    }

    public static void waitForColor(Stage stage, int x, int y, Color color) throws Exception {
        // The colour must match exactly; polls every 30 ms and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!pixel(stage, x, y).equals(color)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("colour at " + x + "," + y + " " + pixel(stage, x, y) + " is not " + color);
            }
            Thread.sleep(30);
        }
    }

    /** Records the load worker's states from now on. */
    public static List<Worker.State> states(ChromeWebEngine engine) throws Exception {
        // The listener adds on the JavaFX thread, so the list is safe to read only there, as
        // waitFor does. The current state is not recorded, only later changes.
        List<Worker.State> states = new ArrayList<>();
        FxTestSupport.runFx(() -> engine.getLoadWorker().stateProperty().addListener((o, old, state) -> states.add(state)));
        return states;
    }

    /** Runs the action on the JavaFX thread and waits until the load worker ends in the state. */
    public static void loadAndWait(ChromeWebEngine engine, Worker.State end, FxTestSupport.ThrowingRunnable action)
            throws Exception {
        // Listening starts before the action runs, so a load that ends at once is not missed.
        List<Worker.State> states = states(engine);
        FxTestSupport.runFx(action);
        FxTestSupport.waitFor("load " + end, () -> states.contains(end));
    }
}
