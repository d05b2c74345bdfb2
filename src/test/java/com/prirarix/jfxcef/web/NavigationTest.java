package com.prirarix.jfxcef.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.jfxcef.EngineTestSupport;
import com.prirarix.jfxcef.FxTestSupport;
import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.web.event.request.BrowserEvent;
import com.prirarix.jfxcef.web.event.request.BrowserEventAdapter;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javafx.concurrent.Worker;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavigationTest {

    private static ChromeWebView view;

    private static ChromeWebEngine engine;

    private static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.startEngine();
        view = FxTestSupport.onFx(ChromeWebView::new);
        engine = view.getEngine();
        stage = EngineTestSupport.show(view);
    }

    @AfterAll
    static void close() throws Exception {
        FxTestSupport.runFx(stage::close);
    }

    /**
     * The title and the body are both the given text, so getTitle shows which page loaded.
     */
    private static String page(String title) {
        return "<html><head><title>" + title + "</title></head><body>" + title + "</body></html>";
    }

    private static void load(String url, String title) throws Exception {
        // Recording starts before the load, so the list holds only this load's transitions.
        List<Worker.State> states = EngineTestSupport.states(engine);
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, () -> engine.load(url));
        assertEquals(List.of(Worker.State.RUNNING, Worker.State.SUCCEEDED), states, url);
        assertEquals(title, engine.getTitle(), url);
    }

    @Test
    void loadsJarFileAndHttpPages(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("pages.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("web/index.html"));
            out.write(page("jar page").getBytes(StandardCharsets.UTF_8));
        }
        // For example jar:file:/.../pages.jar!/web/index.html.
        String jarUrl = "jar:" + jar.toUri() + "!/web/index.html";
        load(jarUrl, "jar page");
        // The engine is given http://jar/..., which ResourceHandler maps back to the jar: url.
        assertEquals("http://jar/" + jarUrl.substring(4), engine.getLocation());

        Path file = dir.resolve("file.html");
        Files.write(file, page("file page").getBytes(StandardCharsets.UTF_8));
        load(file.toUri().toString(), "file page");
        assertEquals(file.toUri().toString(), engine.getLocation());

        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/hello.html", exchange -> {
            byte[] body = page("served page").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/hello.html";
            load(url, "served page");
            assertEquals(url, engine.getLocation());
        } finally {
            // In finally, so a failed assertion still stops the server at once.
            server.stop(0);
        }
    }

    @Test
    void loadsTheBuiltInPages() throws Exception {
        load("jfxcef://blank", "blank");
        // The network error page has no title: the url stands for it.
        load("jfxcef://network-error", "jfxcef://network-error");
        // An unknown jfxcef path loads the page titled Error 404, but the location keeps the
        // requested URL.
        load("jfxcef://nothing", "Error 404");
        assertEquals("jfxcef://nothing", engine.getLocation());
    }

    @Test
    void loadContentShowsUtf8Html() throws Exception {
        // Non-ASCII text survives in the title, and the location becomes a base64 data URL with a
        // utf-8 charset.
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, () -> engine.loadContent(page("网页 – ünïcode")));
        assertEquals("网页 – ünïcode", engine.getTitle());
        assertTrue(engine.getLocation().startsWith("data:text/html;charset=utf-8;base64,"));
    }

    @Test
    void historyMovesBackForwardAndReloads() throws Exception {
        load("jfxcef://blank", "blank");
        load("jfxcef://first", "Error 404");
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, () -> engine.loadContent(page("third")));
        assertTrue(engine.canGoBack);
        assertFalse(engine.canGoForward);

        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, engine::goBack);
        assertEquals("jfxcef://first", engine.getLocation());
        assertTrue(engine.canGoForward);
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, engine::goForward);
        assertEquals("third", engine.getTitle());
        assertFalse(engine.canGoForward);
        // Recording starts after goForward, so only the reload's transitions are checked.
        List<Worker.State> states = EngineTestSupport.states(engine);
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, engine::reload);
        assertEquals(List.of(Worker.State.RUNNING, Worker.State.SUCCEEDED), states);
        assertEquals("third", engine.getTitle());
    }

    @Test
    void cancelBeforeTheLoadRanGivesCancelledAndAFailedReadFailed() throws Exception {
        load("jfxcef://blank", "blank");
        // The cancel comes in the same task as the load, before the load can run, so the worker
        // ends CANCELLED.
        EngineTestSupport.loadAndWait(engine, Worker.State.CANCELLED, () -> {
            engine.load("jfxcef://never");
            engine.getLoadWorker().cancel();
        });
        // ResourceHandler.read throws for a url it cannot open; the old page stays.
        EngineTestSupport.loadAndWait(engine, Worker.State.FAILED, () -> engine.load("nosuch:page"));
        assertEquals("blank", engine.getTitle());
        assertEquals("jfxcef://blank", engine.getLocation());
    }

    @Test
    void aConsumingBrowserListenerKeepsThePage() throws Exception {
        load("jfxcef://before", "Error 404");
        List<String> refused = new CopyOnWriteArrayList<>();
        FxTestSupport.runFx(() -> engine.setBrowserListener(new BrowserEventAdapter() {
            public void handle(BrowserEvent event) {
                if (event.getUrl().contains("refused")) {
                    refused.add(event.getUrl());
                    // Consuming the event refuses the navigation; other URLs pass untouched.
                    event.consume();
                }
            }
        }));
        List<Worker.State> states = EngineTestSupport.states(engine);
        FxTestSupport.runFx(() -> engine.load("jfxcef://refused"));
        FxTestSupport.waitFor("refusal", () -> !refused.isEmpty());
        // Only the next load runs.
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, () -> engine.load("jfxcef://blank"));
        // The states list began before the refused load, yet it holds only the blank load's
        // RUNNING and SUCCEEDED, so the refused load moved no state.
        assertEquals(List.of(Worker.State.RUNNING, Worker.State.SUCCEEDED), states);
        assertEquals(List.of("jfxcef://refused"), refused);
        // The refused page is not in the history.
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, engine::goBack);
        assertEquals("jfxcef://before", engine.getLocation());
        // Swaps in a plain adapter so later tests can load any URL.
        FxTestSupport.runFx(() -> engine.setBrowserListener(new BrowserEventAdapter()));
    }

    @Test
    void onlyTheMainFrameMovesTheLoadWorker() throws Exception {
        load("jfxcef://blank", "blank");
        List<Worker.State> states = EngineTestSupport.states(engine);
        long browserId = view.getBrowserId();
        FxTestSupport.runFx(() -> {
            // Any id other than the main frame's stands for a sub-frame.
            long subFrame = CefLib.getMainFrame(browserId) + 1;
            ChromeCore.getLoadHandler().onLoadStart(browserId, subFrame);
            ChromeCore.getLoadHandler().onLoadError(browserId, subFrame, -2);
            ChromeCore.getLoadHandler().onLoadError(browserId, CefLib.getMainFrame(browserId), -3);
        });
        // Both sub-frame calls leave the worker alone. The main-frame error -3 alone moves it, to
        // CANCELLED.
        assertEquals(List.of(Worker.State.CANCELLED), states);
    }
}
