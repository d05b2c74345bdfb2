/*
 * Exercises the page-to-Java bridge of one shared view: evaluateScript results converted to the
 * listener's type, javaQuery requests answered or refused from Java, console and full-screen
 * events, user style sheets and zoom. Setup sets a console listener before loading a small page,
 * and the listener records each message as level|message|line in CONSOLE. Most checks run a script
 * and then wait for an expected line there. CONSOLE is never cleared, so lines from earlier tests
 * remain, and each expected line must be distinct enough not to match one of them.
 */
package com.prirarix.jfxcef.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.jfxcef.EngineTestSupport;
import com.prirarix.jfxcef.FxTestSupport;
import com.prirarix.jfxcef.web.event.display.ConsoleEvent;
import com.prirarix.jfxcef.web.event.display.ConsoleEventAdapter;
import com.prirarix.jfxcef.web.event.display.FullScreenEvent;
import com.prirarix.jfxcef.web.event.display.FullScreenEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEvent;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryEvent;
import com.prirarix.jfxcef.web.event.js.JavaQueryEventAdapter;
import com.prirarix.jfxcef.web.event.js.JsReturnValueListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptBridgeTest {

    /**
     * Written by the console listener and polled by the test thread, hence a copy-on-write list.
     */
    private static final List<String> CONSOLE = new CopyOnWriteArrayList<>();

    private static ChromeWebView view;

    private static ChromeWebEngine engine;

    private static Stage stage;

    /** Gson builds this from the page's object. */
    static class Point {
        /**
         * Field names match the keys of the page's object, x and name, which is how Gson fills
         * them.
         */
        int x;
        String name;
    }

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.startEngine();
        view = FxTestSupport.onFx(ChromeWebView::new);
        engine = view.getEngine();
        stage = EngineTestSupport.show(view);
        FxTestSupport.runFx(() -> engine.setConsoleListener(new ConsoleEventAdapter() {
            public void handle(ConsoleEvent event) {
                CONSOLE.add(event.getLevel() + "|" + event.getMessage() + "|" + event.getLine());
            }
        }));
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED,
                () -> engine.loadContent("<html><head><title>t</title></head><body>x</body></html>"));
    }

    @AfterAll
    static void close() throws Exception {
        FxTestSupport.runFx(stage::close);
    }

    /**
     * The script's result is not read, so callers see its effects through the console list.
     */
    private static void run(String script) throws Exception {
        FxTestSupport.runFx(() -> engine.executeScript(script));
    }

    private static void waitForConsole(String line) throws Exception {
        FxTestSupport.waitFor("console " + line, () -> CONSOLE.contains(line));
    }

    /**
     * The listener must complete the same future that is passed in; otherwise get blocks until the
     * 10-second timeout throws TimeoutException.
     */
    private static <T> T evaluate(String script, CompletableFuture<T> result, JsReturnValueListener<T> listener)
            throws Exception {
        FxTestSupport.runFx(() -> engine.evaluateScript(script, listener));
        return result.get(10, TimeUnit.SECONDS);
    }

    private static String evaluateString(String script) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // String listeners receive the raw JSON text, so results keep their quotes.
        return evaluate(script, result, new JsReturnValueListener<String>() {
            public void onReturnValue(String value) { result.complete(value); }
        });
    }

    /**
     * The listener's type argument picks the conversion. 65536 * 65536 = 4294967296 is beyond int
     * range and needs Long, and 5 / 2 is 2.5 in JavaScript, so it needs Double.
     */
    @Test
    void evaluateScriptConvertsToTheListenersType() throws Exception {
        CompletableFuture<Integer> integer = new CompletableFuture<>();
        assertEquals(42, evaluate("6 * 7", integer, new JsReturnValueListener<Integer>() {
            public void onReturnValue(Integer value) { integer.complete(value); }
        }));
        CompletableFuture<Long> longValue = new CompletableFuture<>();
        assertEquals(4294967296L, evaluate("65536 * 65536", longValue, new JsReturnValueListener<Long>() {
            public void onReturnValue(Long value) { longValue.complete(value); }
        }));
        CompletableFuture<Double> doubleValue = new CompletableFuture<>();
        assertEquals(2.5, evaluate("5 / 2", doubleValue, new JsReturnValueListener<Double>() {
            public void onReturnValue(Double value) { doubleValue.complete(value); }
        }));
        // A String keeps its JSON quotes.
        assertEquals("\"BODY\"", evaluateString("document.body.tagName"));
        // Quotes, backslashes and line breaks in the code reach eval unchanged.
        assertEquals("\"it's \\\\\"", evaluateString("var s = 'it\\'s';\ns + \" \\\\\""));
        // The object literal is wrapped in parentheses so eval reads it as an expression, not a
        // block.
        CompletableFuture<Point> point = new CompletableFuture<>();
        Point value = evaluate("({x: 3, name: \"p\"})", point, new JsReturnValueListener<Point>() {
            public void onReturnValue(Point returned) { point.complete(returned); }
        });
        assertEquals(3, value.x);
        assertEquals("p", value.name);

        run("window.javaQuery({request: 'method=setReturnValue,params=nocomma',"
                + " onFailure: function (code, message) { console.log('bad ' + code + ' ' + message); }});");
        waitForConsole("2|bad -1 invalid params|0");
    }

    /**
     * greet, deny and wait are consumed by the listener; nobody is not, which leaves the answer to
     * the message router.
     */
    @Test
    void pageQueriesReachTheJavaListenerAndGetItsReply() throws Exception {
        List<Long> canceled = new CopyOnWriteArrayList<>();
        FxTestSupport.runFx(() -> {
            engine.setJavaQueryListener(new JavaQueryEventAdapter() {
                public void handle(JavaQueryEvent event) {
                    if (event.getRequestMethod().equals("greet")) {
                        // The reply text goes to the page's onSuccess, so params "world" becomes
                        // the logged line "ok hello world".
                        engine.javaQuerySuccess(event.getQueryId(), "hello " + event.getRequestParams());
                        event.consume();
                    } else if (event.getRequestMethod().equals("deny")) {
                        engine.javaQueryFailure(event.getQueryId(), 7, "denied");
                        event.consume();
                    } else if (event.getRequestMethod().equals("wait")) {
                        // Consumed without a reply, so the query stays open and the page can
                        // cancel it.
                        event.consume();
                    }
                }
            });
            engine.setJavaQueryCanceledListener(new JavaQueryCanceledEventAdapter() {
                public void handle(JavaQueryCanceledEvent event) { canceled.add(event.getQueryId()); }
            });
        });
        String callbacks = "onSuccess: function (r) { console.log('ok ' + r); },"
                + " onFailure: function (c, m) { console.log('failed ' + c + ' ' + m); }";
        run("window.javaQuery({request: 'method=greet,params=world', " + callbacks + "});");
        waitForConsole("2|ok hello world|0");
        run("window.javaQuery({request: 'method=deny', " + callbacks + "});");
        waitForConsole("2|failed 7 denied|0");
        // No listener takes it: the message router answers failure -1 itself.
        run("window.javaQuery({request: 'method=nobody', " + callbacks + "});");
        waitForConsole("2|failed -1 没有找到对应处理程序, request:method=nobody|0");
        // A persistent query returns an id that the page cancels. The console line must carry the
        // same id the canceled listener received.
        run("var id = window.javaQuery({request: 'method=wait', persistent: true}); window.javaQueryCancel(id);"
                + " console.log('canceled ' + id);");
        FxTestSupport.waitFor("cancel", () -> !canceled.isEmpty());
        waitForConsole("2|canceled " + canceled.get(0) + "|0");
    }

    /**
     * debug, log, info, warn and error arrive as levels 1, 2, 2, 3 and 4, and log joins its
     * arguments with a space. error is the last call, so the test waits for its line and then
     * checks the other four directly.
     */
    @Test
    void consoleLevelsAndUncaughtErrorsReachTheListener() throws Exception {
        run("console.debug('d'); console.log('l', 1); console.info('i'); console.warn('w'); console.error('e');");
        waitForConsole("4|e|0");
        for (String line : new String[] {"1|d|0", "2|l 1|0", "2|i|0", "3|w|0"}) {
            assertTrue(CONSOLE.contains(line), line);
        }
        run("var a = 1;\nnoSuchFunction();");
        FxTestSupport.waitFor("error", () -> CONSOLE.stream().anyMatch(line -> line.startsWith("4|Uncaught ReferenceError")));
        assertTrue(CONSOLE.stream().anyMatch(line -> line.startsWith("4|Uncaught ") && line.contains("noSuchFunction")
                && line.endsWith("|2")), CONSOLE.toString());
    }

    /**
     * Entering and then leaving full screen must reach the listener as true, then false.
     */
    @Test
    void fullScreenRequestsReachTheListener() throws Exception {
        List<Boolean> modes = new CopyOnWriteArrayList<>();
        FxTestSupport.runFx(() -> engine.setFullScreenListener(new FullScreenEventAdapter() {
            public void handle(FullScreenEvent event) { modes.add(event.isFullScreen()); }
        }));
        run("document.body.requestFullscreen(); document.exitFullscreen();");
        FxTestSupport.waitFor("full screen", () -> modes.size() == 2);
        assertEquals(List.of(true, false), modes);
    }

    /**
     * A file style sheet is read and added as the head's first child, a link whose href is a
     * base64 data URL. A data: location is added as given, with type text/css.
     */
    @Test
    void userStyleSheetsBecomeDataUrlLinksInTheHead(@TempDir Path dir) throws Exception {
        Path css = dir.resolve("user.css");
        Files.write(css, "body { color: red; }".getBytes(StandardCharsets.UTF_8));
        FxTestSupport.runFx(() -> engine.setUserStyleSheetLocation(css.toUri().toString()));
        String href = evaluateString("document.getElementsByTagName(\"head\")[0].children[0].href");
        String prefix = "\"data:text/css;charset=utf-8;base64,";
        assertTrue(href.startsWith(prefix), href);
        // The evaluated href is a JSON string, so the prefix includes the opening quote and the
        // last character, the closing quote, is cut off.
        String base64 = href.substring(prefix.length(), href.length() - 1);
        assertEquals("body { color: red; }", new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));

        FxTestSupport.runFx(() -> engine.setUserStyleSheetLocation("data:text/css,p%20%7B%7D"));
        // The second call adds a link rather than replacing the first, so the new sheet sits at
        // children[1].
        assertEquals("\"data:text/css,p%20%7B%7D\"", evaluateString("document.head.children[1].href"));
        assertEquals("\"text/css\"", evaluateString("document.head.children[1].type"));
    }

    /**
     * Zoom 1.44 shows as window.devicePixelRatio at once and again after the next load. Zoom is
     * set back to 1.0 at the end because the view is shared with the other tests.
     */
    @Test
    void zoomSetsTheDevicePixelRatioAlsoAfterTheNextLoad() throws Exception {
        CompletableFuture<Double> ratio = new CompletableFuture<>();
        FxTestSupport.runFx(() -> view.setZoom(1.44));
        assertEquals(1.44, evaluate("window.devicePixelRatio", ratio, new JsReturnValueListener<Double>() {
            public void onReturnValue(Double value) { ratio.complete(value); }
        }), 1e-9);
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, () -> engine.load("jfxcef://blank"));
        CompletableFuture<Double> after = new CompletableFuture<>();
        assertEquals(1.44, evaluate("devicePixelRatio", after, new JsReturnValueListener<Double>() {
            public void onReturnValue(Double value) { after.complete(value); }
        }), 1e-9);
        FxTestSupport.runFx(() -> view.setZoom(1.0));
    }
}
