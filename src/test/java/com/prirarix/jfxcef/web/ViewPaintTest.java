/*
 * Checks that pages reach the screen through a view's canvas: for ChromeWebView, for CefWebView,
 * and for a bare CefCanvas fed paint events by hand. EngineTestSupport samples stage pixels and
 * builds solid-colour images. paintBothHalves calls the render handler directly with two dirty
 * rectangles of one frame, to show that partial updates land side by side. Each test creates and
 * closes its own stage.
 */
package com.prirarix.jfxcef.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.jfxcef.EngineTestSupport;
import com.prirarix.jfxcef.FxTestSupport;
import com.prirarix.jfxcef.web.canvas.CefCanvas;
import com.prirarix.jfxcef.web.event.render.PaintEvent;
import com.prirarix.jfxcef.web.event.render.Rectangle;
import com.prirarix.jfxcef.web.test.CefWebView;

import javafx.concurrent.Worker;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ViewPaintTest {

    private static final String RED_PAGE = "<html><body bgcolor=\"#ff0000\">red</body></html>";

    /** Two paints of one engine frame, left half then right half, both reach the screen. */
    private static void paintBothHalves(ChromeWebView view, Stage stage) throws Exception {
        FxTestSupport.runFx(() -> {
            long id = view.getBrowserId();
            // Each call passes the whole 400x300 image with a dirty rectangle {x, y, width,
            // height}; only that part should be copied, so the left half ends lime and the right
            // half blue.
            ChromeCore.getRenderHandler().onPaint(id, false, 400, 300, EngineTestSupport.image(400, 300, Color.LIME), new int[] {0, 0, 200, 300});
            ChromeCore.getRenderHandler().onPaint(id, false, 400, 300, EngineTestSupport.image(400, 300, Color.BLUE), new int[] {200, 0, 200, 300});
        });
        // x = 300 and x = 100 fall in the right and left halves of the 400-wide frame.
        EngineTestSupport.waitForColor(stage, 300, 150, Color.BLUE);
        EngineTestSupport.waitForColor(stage, 100, 150, Color.LIME);
    }

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.startEngine();
    }

    @Test
    void chromeWebViewShowsThePageThroughItsCanvas() throws Exception {
        ChromeWebView view = FxTestSupport.onFx(ChromeWebView::new);
        Stage stage = EngineTestSupport.show(view);
        // Layout sized the browser to the view; the blank browser paints white.
        EngineTestSupport.waitForColor(stage, Color.WHITE);
        EngineTestSupport.loadAndWait(view.getEngine(), Worker.State.SUCCEEDED, () -> view.getEngine().loadContent(RED_PAGE));
        EngineTestSupport.waitForColor(stage, Color.RED);
        // (399, 299) is the last pixel of a 400 by 300 frame, so the red page covers the whole
        // area.
        assertEquals(Color.RED, EngineTestSupport.pixel(stage, 399, 299));
        paintBothHalves(view, stage);

        // A larger window gives a frame of more than one 1 MiB pool item, repacked by the peer.
        FxTestSupport.runFx(() -> {
            stage.setX(0);
            stage.setY(0);
            stage.setWidth(900);
            stage.setHeight(700);
        });
        // Resizing is asynchronous; waiting for a width over 800 makes the new size take effect
        // before the colour changes.
        FxTestSupport.waitFor("resize", () -> view.getWidth() > 800);
        FxTestSupport.runFx(() -> view.getEngine().executeScript("document.body.bgColor = '#00ff00'"));
        EngineTestSupport.waitForColor(stage, Color.LIME);
        // The far corner of the larger view shows that the frame spread over several pool items
        // was reassembled completely.
        int bottom = (int) view.getHeight() - 1;
        assertEquals(Color.LIME, EngineTestSupport.pixel(stage, (int) view.getWidth() - 1, bottom));
        FxTestSupport.runFx(stage::close);
    }

    @Test
    void cefWebViewShowsThePageThroughItsOwnCanvas() throws Exception {
        CefWebView view = FxTestSupport.onFx(CefWebView::new);
        Stage stage = EngineTestSupport.show(view);
        EngineTestSupport.loadAndWait(view.getEngine(), Worker.State.SUCCEEDED, () -> view.getEngine().loadContent(RED_PAGE));
        EngineTestSupport.waitForColor(stage, Color.RED);
        // Every paint after the first is a partial update of the same texture.
        FxTestSupport.runFx(() -> view.getEngine().executeScript("document.body.bgColor = '#0000ff'"));
        EngineTestSupport.waitForColor(stage, Color.BLUE);
        assertEquals(Color.BLUE, EngineTestSupport.pixel(stage, 0, 0));
        // Returning to red after blue drives a second partial update of the same texture before
        // the hand-made paints.
        FxTestSupport.runFx(() -> view.getEngine().executeScript("document.body.bgColor = '#ff0000'"));
        EngineTestSupport.waitForColor(stage, Color.RED);
        paintBothHalves(view, stage);
        FxTestSupport.runFx(stage::close);
    }

    /**
     * A 400x300 red frame is queued, and in the same runnable the canvas becomes 300x400. That
     * frame no longer matches the size, so it must be dropped: the top stays white while a later
     * blue strip at the bottom is drawn.
     */
    @Test
    void aFrameQueuedBeforeTheCanvasTurnsNarrowerAndTallerIsDropped() throws Exception {
        CefCanvas canvas = FxTestSupport.onFx(() -> new CefCanvas(400, 300));
        Stage stage = FxTestSupport.onFx(() -> {
            Stage window = new Stage();
            window.setScene(new Scene(new Group(canvas), 400, 400));
            window.show();
            return window;
        });
        EngineTestSupport.waitForColor(stage, 150, 100, Color.WHITE);
        FxTestSupport.runFx(() -> {
            Rectangle whole = new Rectangle();
            whole.setWidth(400);
            whole.setHeight(300);
            canvas.handlePaintEvent(new PaintEvent(canvas, false, 400, 300, EngineTestSupport.image(400, 300, Color.RED), whole));
            canvas.setWidth(300);
            canvas.setHeight(400);
        });
        // A frame of the new size marks the pass after the resize.
        FxTestSupport.runFx(() -> {
            Rectangle bottom = new Rectangle();
            // The strip spans y 350 to 400 across the new width, so (150, 375) lies inside it and
            // (150, 100) outside.
            bottom.setY(350);
            bottom.setWidth(300);
            bottom.setHeight(50);
            canvas.handlePaintEvent(new PaintEvent(canvas, false, 300, 400, EngineTestSupport.image(300, 400, Color.BLUE), bottom));
        });
        EngineTestSupport.waitForColor(stage, 150, 375, Color.BLUE);
        assertEquals(Color.WHITE, EngineTestSupport.pixel(stage, 150, 100));
        FxTestSupport.runFx(stage::close);
    }
}
