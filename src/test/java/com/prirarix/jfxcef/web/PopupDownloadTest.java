package com.prirarix.jfxcef.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.jfxcef.EngineTestSupport;
import com.prirarix.jfxcef.FxTestSupport;
import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.jni.CefSetting;
import com.prirarix.jfxcef.jni.DownloadItem;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEvent;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEventAdapter;
import com.prirarix.jfxcef.web.event.downlaad.InternalDownloadHandler;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEvent;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEventAdapter;
import com.prirarix.jfxcef.web.event.lifespan.PopupEvent;
import com.prirarix.jfxcef.web.event.lifespan.PopupEventAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.concurrent.Worker;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Popups and downloads; the engine starts with settings of its own (a cache folder for downloads).
 */
class PopupDownloadTest {

    @TempDir
    static Path cache;

    private static ChromeWebView view;

    private static ChromeWebEngine engine;

    private static Stage stage;

    /**
     * The toolkit must start before the view is built, and ChromeCore.init gets the cache setting
     * before the first view exists. Setup returns only after the blank page has loaded, so each
     * test starts from a finished page.
     */
    @BeforeAll
    static void start() throws Exception {
        FxTestSupport.startToolkit();
        CefSetting setting = new CefSetting();
        setting.setCachePath(cache.toString());
        ChromeCore.init(new File(System.getProperty("jfxcef.library.path"), "jfxcef-76.0.5/win64"), setting);
        view = FxTestSupport.onFx(ChromeWebView::new);
        engine = view.getEngine();
        stage = EngineTestSupport.show(view);
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, () -> engine.load("jfxcef://blank"));
    }

    @AfterAll
    static void close() throws Exception {
        FxTestSupport.runFx(stage::close);
    }

    /**
     * A bare window.open is reported as NEW_FOREGROUND_TAB and loads into this view, with no new
     * browser. One with a name and features is reported as NEW_POPUP and creates a popup browser
     * whose opener is this view.
     */
    @Test
    void windowOpenLoadsATabInTheViewAndCreatesAPopupBrowser() throws Exception {
        List<String> popups = new CopyOnWriteArrayList<>();
        List<Long> created = new CopyOnWriteArrayList<>();
        FxTestSupport.runFx(() -> {
            engine.setPopupListener(new PopupEventAdapter() {
                public void handle(PopupEvent event) { popups.add(event.getWindowOpenDisposition() + " " + event.getUrl()); }
            });
            ChromeCore.getLifeSpanHandler().addAfterCreatedEventListener(new AfterCreatedEventAdapter() {
                public void handle(AfterCreatedEvent event) { created.add(event.getBrowserId()); }
                // Answering true for every id means the listener does not filter by browser, so
                // any browser created during the test is counted.
                public boolean accept(long browserId) { return true; }
            });
        });
        // The first open navigates the view itself, so waiting for a successful load is enough,
        // and created stays empty.
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED,
                () -> engine.executeScript("window.open('jfxcef://tab')"));
        assertEquals(List.of("NEW_FOREGROUND_TAB jfxcef://tab"), popups);
        assertEquals("jfxcef://tab", engine.getLocation());
        assertTrue(created.isEmpty());

        // This open leaves the view's load state alone, so the test polls created for the new
        // browser instead.
        FxTestSupport.runFx(() -> engine.executeScript("window.open('jfxcef://popup', 'w', 'width=200')"));
        FxTestSupport.waitFor("popup browser", () -> created.size() == 1);
        assertEquals("NEW_POPUP jfxcef://popup", popups.get(1));
        long popup = created.get(0);
        assertTrue(FxTestSupport.onFx(() -> CefLib.isPopup(popup)));
        assertEquals(view.getBrowserId(), FxTestSupport.onFx(() -> CefLib.getOpenerWindowHandle(popup)));
        // Polled because the popup loads its page after it has been created.
        FxTestSupport.waitFor("popup page", () -> CefLib.getMainFrameUrl(popup).equals("jfxcef://popup"));
        assertEquals("jfxcef://tab", engine.getLocation(), "the view keeps its page");
        assertFalse(FxTestSupport.onFx(() -> CefLib.isPopup(view.getBrowserId())));
    }

    /**
     * The same URL is loaded twice. First the listener answers false and nothing is written; then
     * it answers true and the internal handler records the target path, then a completed
     * DownloadItem.
     */
    @Test
    void downloadsAskTheListenerAndWriteTheFile(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("archive.zip");
        Files.write(zip, new byte[] {'P', 'K', 3, 4, 0, 9});
        List<String> asked = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous listener read an answer that the test flips
        // between the two loads.
        boolean[] answer = {false};
        List<Object> internal = new CopyOnWriteArrayList<>();
        FxTestSupport.runFx(() -> {
            engine.setDownloadListener(new DownloadEventAdapter() {
                public boolean handle(DownloadEvent event) {
                    asked.add(event.getSuggestedName() + " " + event.getUrl());
                    event.consume();
                    return answer[0];
                }
            });
            ChromeCore.getDownloadHandler().setInternalDownloadHandler(new InternalDownloadHandler() {
                public void onInternalDownload(long browserId, long downloadId, String filePath) {
                    // internal gets this String path before the DownloadItem updates, which the
                    // index and cast after the second load depend on.
                    internal.add(filePath);
                }

                public boolean onDownloadUpdated(DownloadItem item) {
                    internal.add(item);
                    return true;
                }
            });
        });
        String url = zip.toUri().toString();
        String location = engine.getLocation();
        Path target = cache.resolve("archive.zip");
        FxTestSupport.runFx(() -> engine.load(url));
        // The zip URL starts a download instead of a page load, so the test waits on the listener
        // rather than on the load state.
        FxTestSupport.waitFor("first download", () -> asked.size() == 1);
        assertEquals("archive.zip " + url, asked.get(0));
        assertFalse(Files.exists(target), "a refused download writes nothing");
        assertTrue(internal.isEmpty());

        answer[0] = true;
        FxTestSupport.runFx(() -> engine.load(url));
        // Two entries mean the path was reported and one update arrived; that single update is
        // expected to be complete already.
        FxTestSupport.waitFor("download", () -> internal.size() == 2);
        assertEquals(target.toString(), internal.get(0));
        DownloadItem item = (DownloadItem) internal.get(1);
        assertTrue(item.isComplete());
        assertEquals(url, item.getUrl());
        assertEquals(target.toString(), item.getFullPath());
        assertEquals(6, item.getReceivedBytes());
        assertEquals(6, item.getTotalBytes());
        assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(target));
        assertEquals(location, engine.getLocation(), "the page stays");
    }
}
