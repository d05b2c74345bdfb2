/*
 * Runs with a GTK UI scale of 2 and checks that fixLayout sizes the browser in physical pixels: a
 * red page is turned blue, and pixels at two points are sampled.
 */
package com.prirarix.jfxcef.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.jfxcef.EngineTestSupport;
import com.prirarix.jfxcef.FxTestSupport;

import javafx.concurrent.Worker;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A view on a screen that renders at twice its size (its own JVM, as every test class). */
class ScaledViewTest {

    @BeforeAll
    static void start() throws Exception {
        // Set before startEngine so the toolkit starts with the doubled scale already in force.
        System.setProperty("glass.gtk.uiScale", "2");
        EngineTestSupport.startEngine();
    }

    @Test
    void fixLayoutSizesTheBrowserInPhysicalPixels() throws Exception {
        ChromeWebView view = FxTestSupport.onFx(ChromeWebView::new);
        Stage stage = EngineTestSupport.show(view);
        EngineTestSupport.loadAndWait(view.getEngine(), Worker.State.SUCCEEDED,
                () -> view.getEngine().loadContent("<html><body bgcolor=\"#ff0000\"></body></html>"));
        EngineTestSupport.waitForColor(stage, 300, 250, Color.RED);
        FxTestSupport.runFx(() -> {
            view.fixLayout();
            view.getEngine().executeScript("document.body.bgColor = '#0000ff'");
        });
        // Sampling a near point and a far point checks that after fixLayout the new colour covers
        // the view, not just part of it.
        EngineTestSupport.waitForColor(stage, 100, 100, Color.BLUE);
        assertEquals(Color.BLUE, EngineTestSupport.pixel(stage, 300, 250));
        FxTestSupport.runFx(stage::close);
    }
}
