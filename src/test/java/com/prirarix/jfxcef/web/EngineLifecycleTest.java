/*
 * Runs the real engine through its whole life in one ordered class. It checks the native files and
 * version after start, one after-created event per new browser, the frame-data pool report, and
 * finally the disposal of a view and then of ChromeCore itself. CREATED is filled by one listener
 * added in start and read by later tests. The last test shuts the engine down, so the @Order
 * values must keep it last. CefLib calls are made on the FX thread through FxTestSupport.onFx or
 * runFx.
 */
package com.prirarix.jfxcef.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.jfxcef.EngineTestSupport;
import com.prirarix.jfxcef.FxTestSupport;
import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.web.canvas.CefCanvas;
import com.prirarix.jfxcef.web.event.display.TitleChangeEvent;
import com.prirarix.jfxcef.web.event.display.TitleChangeEventAdapter;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEvent;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEventAdapter;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEvent;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEventAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.concurrent.Worker;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Start, after-created, pool diagnostics and dispose, in that order: ChromeCore.dispose() ends
 * this JVM's use of the engine.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EngineLifecycleTest {

    /**
     * Filled from engine callbacks while the test thread polls it in waitFor, so it is a
     * CopyOnWriteArrayList.
     */
    private static final List<Long> CREATED = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.startEngine();
        AfterCreatedEventAdapter adapter = new AfterCreatedEventAdapter() {
            public void handle(AfterCreatedEvent event) { CREATED.add(event.getBrowserId()); }
            // accept returns true for every id, so this listener records every browser, not just
            // one id set with setBrowserId.
            public boolean accept(long browserId) { return true; }
        };
        ChromeCore.getLifeSpanHandler().addAfterCreatedEventListener(adapter);
    }

    @Test
    @Order(1)
    void initExtractsAndLoadsTheEngine() throws Exception {
        // The extracted binaries are expected in a versioned win64 folder under
        // jfxcef.library.path. binary.mark must be present along with the three DLLs.
        File binDir = new File(System.getProperty("jfxcef.library.path"), "jfxcef-76.0.5/win64");
        for (String name : new String[] {"chrome_elf.dll", "libcef.dll", "jfxcef.dll", "binary.mark"}) {
            assertTrue(new File(binDir, name).isFile(), name);
        }
        assertEquals("cef-76.0.5, chromium-0.0.0.0", FxTestSupport.onFx(() -> CefLib.getVersion().toString()));
        // The message loop pumps: a title reaches the display handler's listener with no further call.
        List<String> titles = new CopyOnWriteArrayList<>();
        long browserId = FxTestSupport.onFx(() -> {
            long id = CefLib.createBrowser();
            TitleChangeEventAdapter adapter = new TitleChangeEventAdapter() {
                public void handle(TitleChangeEvent event) { titles.add(event.getTitle()); }
            };
            adapter.setBrowserId(id);
            ChromeCore.getDisplayHandler().addTitleChangeEventListener(adapter);
            CefLib.loadUrl(id, "jfxcef://blank");
            return id;
        });
        FxTestSupport.waitFor("title", () -> titles.contains("blank"));
        assertTrue(FxTestSupport.onFx(() -> CefLib.hasDocument(browserId)));
        assertEquals("jfxcef://blank", FxTestSupport.onFx(() -> CefLib.getMainFrameUrl(browserId)));
    }

    @Test
    @Order(2)
    void afterCreatedAnnouncesEachNewBrowser() throws Exception {
        long first = FxTestSupport.onFx(CefLib::createBrowser);
        // A ChromeWebView creates its own browser, so it should announce a second id.
        long second = FxTestSupport.onFx(() -> new ChromeWebView().getBrowserId());
        FxTestSupport.waitFor("after-created", () -> CREATED.contains(first) && CREATED.contains(second));
        // Ids are handed out in sequence, so the view created right after CefLib.createBrowser
        // gets first + 1.
        assertEquals(first + 1, second);
    }

    @Test
    @Order(3)
    void printPoolLogsThePoolFigures() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // printPool writes to System.err, so the stream is swapped for a buffer. The finally block
        // restores the real stream even if runFx throws.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            FxTestSupport.runFx(() -> new ChromeWebView().printPool());
        } finally {
            System.setErr(err);
        }
        // A fresh view's pool should report 0 active, 5 idle and 80 total. The failure message
        // shows the captured output.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("frameDataPool: active:0, idle:5, total:80"), out.toString());
    }

    @Test
    @Order(4)
    void disposeClosesTheBrowserThenTheEngine() throws Exception {
        ChromeWebView view = FxTestSupport.onFx(ChromeWebView::new);
        Stage stage = EngineTestSupport.show(view);
        long browserId = view.getBrowserId();
        EngineTestSupport.loadAndWait(view.getEngine(), Worker.State.SUCCEEDED,
                () -> view.getEngine().loadContent("<body bgcolor='#0000ff'>x</body>"));
        // Waiting for blue on screen confirms the view really painted before it is disposed.
        EngineTestSupport.waitForColor(stage, Color.BLUE);
        ChromeWebEngine engine = view.getEngine();
        String title = engine.getTitle();
        List<String> downloads = new CopyOnWriteArrayList<>();
        // The canvas and the download listener are set up before dispose, because getEngine
        // returns null afterwards.
        CefCanvas canvas = FxTestSupport.onFx(() -> {
            engine.setDownloadListener(new DownloadEventAdapter() {
                public boolean handle(DownloadEvent event) {
                    downloads.add(event.getUrl());
                    event.consume();
                    return true;
                }
            });
            return (CefCanvas) view.viewCanvas;
        });
        FxTestSupport.runFx(view::dispose);
        assertNull(view.getEngine());
        assertTrue(canvas.getFrameDataPool().isClosed(), "the frame pool is freed");
        assertFalse(FxTestSupport.onFx(() -> CefLib.hasDocument(browserId)), "the browser is closed");
        // The engine's listeners are gone: later events for its browser no longer reach it.
        FxTestSupport.runFx(() -> {
            // These callbacks are fired directly for the closed browser's id. Neither the title
            // nor the download list may change.
            ChromeCore.getDisplayHandler().onTitleChange(browserId, "late");
            ChromeCore.getDownloadHandler().onBeforeDownload(browserId, 1, "a.zip", "late");
        });
        assertEquals(title, engine.getTitle());
        assertTrue(downloads.isEmpty());

        // After ChromeCore.dispose, the handler accessors return null and CefLib.getVersion
        // returns null.
        FxTestSupport.runFx(ChromeCore::dispose);
        assertNull(ChromeCore.getDisplayHandler());
        assertNull(FxTestSupport.onFx(CefLib::getVersion), "nothing answers after shutdown");
        FxTestSupport.runFx(stage::close);
    }
}
