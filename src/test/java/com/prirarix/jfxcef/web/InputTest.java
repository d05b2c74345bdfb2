/*
 * Drives one shown ChromeWebView with synthetic JavaFX events. Console lines logged by handlers
 * the page installs show what the engine delivered: coordinates, buttons, modifier bits, Windows
 * key codes and drag data. Every page load goes through loadPage, which installs LOGGING_HANDLERS
 * again on the new document. expect polls the shared CONSOLE list that the engine's console
 * listener fills. Other tests call the render and lifespan handlers directly and inspect view
 * fields: the context menu and its items, the canvas cursor and the popup layer. All tests share
 * the one view, its page history and CONSOLE.
 */
package com.prirarix.jfxcef.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.jfxcef.EngineTestSupport;
import com.prirarix.jfxcef.FxTestSupport;
import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.util.CustomCursorUtils;
import com.prirarix.jfxcef.web.event.display.ConsoleEvent;
import com.prirarix.jfxcef.web.event.display.ConsoleEventAdapter;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEvent;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEventAdapter;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;
import com.sun.javafx.tk.Toolkit;

import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mouse, wheel, keyboard and drag input reach the page's handlers; the context menu, cursors and
 * the popup layer follow the engine's calls.
 */
class InputTest {

    /**
     * The console listener adds to this list while expect polls it from the test thread, so it is
     * a CopyOnWriteArrayList. Lines pile up across tests unless cleared.
     */
    private static final List<String> CONSOLE = new CopyOnWriteArrayList<>();

    /**
     * Sets a window handler for each listed event that logs the event's name followed by the event
     * as JSON. expect can then wait for one exact line per delivered event.
     */
    private static final String LOGGING_HANDLERS = "['onmousedown', 'onmouseup', 'onmousemove', 'onwheel', 'onkeydown',"
            + " 'onkeyup', 'onkeypress', 'ondragenter', 'ondragover', 'ondrop'].forEach(function (name) {"
            + " window[name] = function (e) { console.log(name + ' ' + JSON.stringify(e)); }; });";

    private static ChromeWebView view;

    private static Node canvas;

    private static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        // The F12 test relies on this property being true.
        System.setProperty("jfxcef.debug.f12", "true");
        EngineTestSupport.startEngine();
        view = FxTestSupport.onFx(ChromeWebView::new);
        // Key events are fired at the canvas, while mouse and drag events are fired at the view.
        canvas = view.viewCanvas;
        stage = EngineTestSupport.show(view);
        FxTestSupport.runFx(() -> view.getEngine().setConsoleListener(new ConsoleEventAdapter() {
            public void handle(ConsoleEvent event) { CONSOLE.add(event.getMessage()); }
        }));
        loadPage("jfxcef://first");
    }

    @AfterAll
    static void close() throws Exception {
        FxTestSupport.runFx(stage::close);
    }

    /**
     * Waits for SUCCEEDED before injecting the handlers, so they land on the loaded document and
     * not on the one being replaced.
     */
    private static void loadPage(String url) throws Exception {
        ChromeWebEngine engine = view.getEngine();
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, () -> engine.load(url));
        FxTestSupport.runFx(() -> engine.executeScript(LOGGING_HANDLERS));
    }

    /**
     * Succeeds once the exact line appears anywhere in CONSOLE, including lines logged by earlier
     * tests.
     */
    private static void expect(String line) throws Exception {
        FxTestSupport.waitFor(line, () -> CONSOLE.contains(line));
    }

    /**
     * Builds a one-click event at the same scene and screen point. Only the primary and secondary
     * button-down flags follow the button argument; the middle flag, the modifiers and the
     * synthesized and popup-trigger flags are always false, and the pick result is null.
     */
    private static MouseEvent mouse(EventType<MouseEvent> type, MouseButton button, double x, double y) {
        return new MouseEvent(type, x, y, x, y, button, 1, false, false, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, false, null);
    }

    /**
     * The event's text is always empty, and alt and meta are always up.
     */
    private static KeyEvent key(EventType<KeyEvent> type, String character, KeyCode code, boolean shift, boolean control) {
        return new KeyEvent(type, character, "", code, shift, control, false, false);
    }

    @Test
    void mouseWheelAndKeysReachThePageHandlers() throws Exception {
        FxTestSupport.runFx(() -> {
            // The fractional x of 10.2 arrives at the page as 11.
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 10.2, 20));
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 10.2, 20));
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.MIDDLE, 5, 6));
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_MOVED, MouseButton.NONE, 30, 40));
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 31, 41));
            // Through the screen, so that JavaFX picks the canvas under the pointer (top left: the popup layer's place).
            Robot robot = new Robot();
            robot.mouseMove(view.localToScreen(50, 60));
            robot.mouseWheel(-1);
        });
        // The primary button reaches the page as button 0 and the middle button as 1.
        expect("onmousedown {\"x\":11,\"y\":20,\"button\":0}");
        expect("onmouseup {\"x\":11,\"y\":20,\"button\":0}");
        expect("onmousedown {\"x\":5,\"y\":6,\"button\":1}");
        expect("onmousemove {\"x\":30,\"y\":40,\"modifiers\":0}");
        // The drag with the primary button down carries modifiers 16, while the plain move carries
        // 0.
        expect("onmousemove {\"x\":31,\"y\":41,\"modifiers\":16}");
        // One robot wheel step of -1 arrives as deltaY 160, at the point 50, 60 where the robot
        // placed the pointer.
        expect("onwheel {\"x\":50,\"y\":60,\"deltaX\":0,\"deltaY\":160}");

        // TAB and arrows stay in the view; the page still gets them.
        List<KeyCode> escaped = new CopyOnWriteArrayList<>();
        FxTestSupport.runFx(() -> {
            // Only key presses that bubble out of the canvas reach this handler on the view.
            view.addEventHandler(KeyEvent.KEY_PRESSED, event -> escaped.add(event.getCode()));
            Event.fireEvent(canvas, key(KeyEvent.KEY_PRESSED, "", KeyCode.DELETE, true, true));
            Event.fireEvent(canvas, key(KeyEvent.KEY_RELEASED, "", KeyCode.MINUS, false, false));
            Event.fireEvent(canvas, key(KeyEvent.KEY_TYPED, "a", KeyCode.UNDEFINED, false, false));
            Event.fireEvent(canvas, key(KeyEvent.KEY_PRESSED, "", KeyCode.TAB, false, false));
            Event.fireEvent(canvas, key(KeyEvent.KEY_PRESSED, "", KeyCode.LEFT, false, false));
            Event.fireEvent(canvas, key(KeyEvent.KEY_PRESSED, "", KeyCode.B, false, false));
        });
        // Shift plus control gives modifiers 6, and DELETE is remapped to 46. Types 1, 2 and 3 are
        // press, release and typed; the typed "a" carries keyCode 97.
        expect("onkeydown {\"type\":1,\"modifiers\":6,\"keyCode\":46,\"nativeKeyCode\":1}");
        expect("onkeyup {\"type\":2,\"modifiers\":0,\"keyCode\":189,\"nativeKeyCode\":1}");
        expect("onkeypress {\"type\":3,\"modifiers\":0,\"keyCode\":97,\"nativeKeyCode\":1}");
        expect("onkeydown {\"type\":1,\"modifiers\":0,\"keyCode\":9,\"nativeKeyCode\":1}");
        expect("onkeydown {\"type\":1,\"modifiers\":0,\"keyCode\":66,\"nativeKeyCode\":1}");
        // DELETE and B are the only presses that leave the canvas; TAB and LEFT are kept there.
        assertEquals(List.of(KeyCode.DELETE, KeyCode.B), escaped);
    }

    @Test
    void textDraggedInFromOutsideReachesThePage() throws Exception {
        FxTestSupport.runFx(() -> {
            // A local clipboard that, like a drag from another program, offers every transfer mode.
            TKClipboard local = Toolkit.getToolkit().createLocalClipboard();
            // The proxy answers getTransferModes itself with every mode and forwards every other
            // call to the local clipboard.
            Dragboard dragboard = DragboardHelper.createDragboard((TKClipboard) Proxy.newProxyInstance(
                    TKClipboard.class.getClassLoader(), new Class<?>[] {TKClipboard.class}, (proxy, method, args) ->
                            method.getName().equals("getTransferModes") ? EnumSet.allOf(TransferMode.class)
                                    : method.invoke(local, args)));
            ClipboardContent content = new ClipboardContent();
            content.putString("dragged text");
            dragboard.setContent(content);
            for (EventType<DragEvent> type : List.of(DragEvent.DRAG_ENTERED, DragEvent.DRAG_OVER, DragEvent.DRAG_DROPPED)) {
                // Each event is placed at 70, 80. The expected lines show that enter and drop
                // carry the dragged string, while drag-over carries only the position.
                Event.fireEvent(view, new DragEvent(type, dragboard, 70, 80, 70, 80, TransferMode.COPY, null, null, null));
            }
        });
        expect("ondragenter {\"x\":70,\"y\":80,\"data\":\"dragged text\"}");
        expect("ondragover {\"x\":70,\"y\":80}");
        expect("ondrop {\"x\":70,\"y\":80,\"data\":\"dragged text\"}");
    }

    @Test
    void f12OpensDevTools() throws Exception {
        List<Long> created = new CopyOnWriteArrayList<>();
        FxTestSupport.runFx(() -> {
            ChromeCore.getLifeSpanHandler().addAfterCreatedEventListener(new AfterCreatedEventAdapter() {
                public void handle(AfterCreatedEvent event) { created.add(event.getBrowserId()); }
                public boolean accept(long browserId) { return true; }
            });
            // F12 should open a dev-tools browser, announced through the after-created listener.
            Event.fireEvent(canvas, key(KeyEvent.KEY_PRESSED, "", KeyCode.F12, false, false));
        });
        FxTestSupport.waitFor("dev tools", () -> created.size() == 1);
        // The dev-tools browser is reported as not managed, and its opener handle equals the
        // view's browser id.
        assertTrue(FxTestSupport.onFx(() -> CefLib.isNoManaged(created.get(0))));
        assertEquals(view.getBrowserId(), FxTestSupport.onFx(() -> CefLib.getOpenerWindowHandle(created.get(0))));
    }

    /**
     * A secondary press and release at the same point, fired at the view.
     */
    private static void rightClick(double x, double y) throws Exception {
        FxTestSupport.runFx(() -> {
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, x, y));
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, x, y));
        });
    }

    @Test
    void rightClickShowsTheContextMenuAtTheClick() throws Exception {
        loadPage("jfxcef://second");
        rightClick(40, 50);
        FxTestSupport.waitFor("context menu", () -> view.contextMenu.isShowing());
        FxTestSupport.runFx(() -> {
            // The menu's anchor should be the canvas's screen origin plus the click offset, within
            // one pixel.
            assertEquals(canvas.localToScreen(0, 0).getX() + 40, view.contextMenu.getAnchorX(), 1);
            assertEquals(canvas.localToScreen(0, 0).getY() + 50, view.contextMenu.getAnchorY(), 1);
            assertTrue(view.goBackMenuItem.isVisible());
            assertFalse(view.goForwardMenuItem.isVisible());
            // A primary press hides it.
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 1, 1));
            assertFalse(view.contextMenu.isShowing());
        });
        // The back item goes back; forward is then possible.
        ChromeWebEngine engine = view.getEngine();
        // Firing the back item starts a load, and loadAndWait returns once it succeeds.
        EngineTestSupport.loadAndWait(engine, Worker.State.SUCCEEDED, () -> view.goBackMenuItem.fire());
        assertEquals("jfxcef://first", engine.getLocation());
        // Going back loads a new document, so the logging handlers are installed again.
        FxTestSupport.runFx(() -> engine.executeScript(LOGGING_HANDLERS));
        rightClick(41, 51);
        FxTestSupport.waitFor("context menu", () -> view.contextMenu.isShowing());
        FxTestSupport.runFx(() -> {
            assertTrue(view.goForwardMenuItem.isVisible());
            view.contextMenu.hide();
            // The menu is hidden first, then disabled, so the next right click must show nothing.
            view.setContextMenuEnabled(false);
        });
        // Cleared so the awaited mouse-up line can only come from the next click.
        CONSOLE.clear();
        rightClick(42, 52);
        expect("onmouseup {\"x\":42,\"y\":52,\"button\":2}");
        // An empty FX task runs after anything the click queued, so a menu the click would open is
        // already showing when it is checked.
        FxTestSupport.runFx(() -> { });
        assertFalse(FxTestSupport.onFx(() -> view.contextMenu.isShowing()));
        // Turns the menu back on for the other tests sharing the view.
        FxTestSupport.runFx(() -> view.setContextMenuEnabled(true));
    }

    @Test
    void cursorsPopupLayerAndPageDragsFollowTheEngine() throws Exception {
        long id = view.getBrowserId();
        FxTestSupport.runFx(() -> {
            // Cursor type 2 gives HAND, and drag operations 1 and 2 give the COPY and LINK image
            // cursors, matching the mapping in RenderHandlerTest.
            ChromeCore.getRenderHandler().onCursorChange(id, 2);
            assertSame(Cursor.HAND, canvas.getCursor());
            ChromeCore.getRenderHandler().onUpdateDragCursor(id, 1);
            assertSame(CustomCursorUtils.COPY, canvas.getCursor());
            ChromeCore.getRenderHandler().onUpdateDragCursor(id, 2);
            assertSame(CustomCursorUtils.LINK, canvas.getCursor());
        });

        // A drag started by the page moves as drag-over and ends in a drop at the release.
        FxTestSupport.runFx(() -> {
            // After onStartDragging, a dragged mouse event reaches the page as drag-over and the
            // release as a drop. The cursor then returns to DEFAULT.
            ChromeCore.getRenderHandler().onStartDragging(id, 1);
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 12, 13));
            Event.fireEvent(view, mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 14, 15));
            assertSame(Cursor.DEFAULT, canvas.getCursor());
        });
        expect("ondragover {\"x\":12,\"y\":13}");
        // The drop carries the text of the last drag that entered from outside, if any.
        FxTestSupport.waitFor("drop", () -> CONSOLE.stream().anyMatch(line -> line.startsWith("ondrop {\"x\":14,\"y\":15,")));

        // The popup layer is drawn at its dirty rectangle, in front of the page, until hidden.
        Node popup = view.popupCanvas;
        FxTestSupport.runFx(() -> {
            ChromeCore.getRenderHandler().onPopupShow(id, true);
            // A blue 50x40 image is painted as a popup frame, with its dirty rectangle at 200, 150
            // and sized 50x40.
            ChromeCore.getRenderHandler().onPaint(id, true, 50, 40, EngineTestSupport.image(50, 40, Color.BLUE),
                    new int[] {200, 150, 50, 40});
            // In front means index 1 among the view's children, and hidden means index 0.
            assertSame(popup, view.getChildrenUnmodifiable().get(1), "in front");
            assertEquals(200, popup.getLayoutX());
            assertEquals(150, popup.getLayoutY());
        });
        EngineTestSupport.waitForColor(stage, Color.BLUE);
        FxTestSupport.runFx(() -> {
            ChromeCore.getRenderHandler().onPopupShow(id, false);
            assertSame(popup, view.getChildrenUnmodifiable().get(0), "behind the page");
        });
        // With the popup behind the page, the screen shows the page's white again.
        EngineTestSupport.waitForColor(stage, Color.WHITE);
    }
}
