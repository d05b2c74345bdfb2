package com.prirarix.jfxcef.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.jfxcef.EngineTestSupport;
import com.prirarix.jfxcef.FxTestSupport;
import com.prirarix.jfxcef.web.test.CefWebView;

import javafx.concurrent.Worker;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ViewPaintTest {

    private static final String RED_PAGE = "<html><body bgcolor=\"#ff0000\">red</body></html>";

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
        assertEquals(Color.RED, EngineTestSupport.pixel(stage, 399, 299));

        // A larger window gives a frame of more than one 1 MiB pool item, repacked by the peer.
        FxTestSupport.runFx(() -> {
            stage.setX(0);
            stage.setY(0);
            stage.setWidth(900);
            stage.setHeight(700);
        });
        FxTestSupport.waitFor("resize", () -> view.getWidth() > 800);
        FxTestSupport.runFx(() -> view.getEngine().executeScript("document.body.bgColor = '#00ff00'"));
        EngineTestSupport.waitForColor(stage, Color.LIME);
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
        FxTestSupport.runFx(stage::close);
    }
}
