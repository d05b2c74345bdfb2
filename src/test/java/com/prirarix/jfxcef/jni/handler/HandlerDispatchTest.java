/*
 * Checks the dispatch rule shared by the display, render, life-span, request, context-menu and
 * message-router handlers. One routine, checkDispatch, is driven with three functions: a factory
 * that makes a typed adapter from a recording callback and an accept predicate, a call that
 * registers the adapter, and a call that fires the event for a browser id. Each event kind is
 * fired with fixed arguments, and its adapter asserts that the event fields carry them. Separate
 * tests check that the boolean results follow consumption and that context menu items get their
 * labels and enabled flags.
 */
package com.prirarix.jfxcef.jni.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.jfxcef.web.event.BaseEvent;
import com.prirarix.jfxcef.web.event.BaseEventAdapter;
import com.prirarix.jfxcef.web.event.display.AddressChangeEvent;
import com.prirarix.jfxcef.web.event.display.AddressChangeEventAdapter;
import com.prirarix.jfxcef.web.event.display.AddressChangeEventListener;
import com.prirarix.jfxcef.web.event.display.ConsoleEvent;
import com.prirarix.jfxcef.web.event.display.ConsoleEventAdapter;
import com.prirarix.jfxcef.web.event.display.ConsoleEventListener;
import com.prirarix.jfxcef.web.event.display.FullScreenEvent;
import com.prirarix.jfxcef.web.event.display.FullScreenEventAdapter;
import com.prirarix.jfxcef.web.event.display.FullScreenEventListener;
import com.prirarix.jfxcef.web.event.display.TitleChangeEvent;
import com.prirarix.jfxcef.web.event.display.TitleChangeEventAdapter;
import com.prirarix.jfxcef.web.event.display.TitleChangeEventListener;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEvent;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEventListener;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEvent;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEventAdapter;
import com.prirarix.jfxcef.web.event.lifespan.AfterCreatedEventListener;
import com.prirarix.jfxcef.web.event.lifespan.PopupEvent;
import com.prirarix.jfxcef.web.event.lifespan.PopupEventAdapter;
import com.prirarix.jfxcef.web.event.lifespan.PopupEventListener;
import com.prirarix.jfxcef.web.event.lifespan.WindowOpenDisposition;
import com.prirarix.jfxcef.web.event.menu.ContextMenuEvent;
import com.prirarix.jfxcef.web.event.menu.ContextMenuEventAdapter;
import com.prirarix.jfxcef.web.event.menu.ContextMenuEventListener;
import com.prirarix.jfxcef.web.event.render.CursorChangeEvent;
import com.prirarix.jfxcef.web.event.render.CursorChangeEventAdapter;
import com.prirarix.jfxcef.web.event.render.CursorChangeEventListener;
import com.prirarix.jfxcef.web.event.render.PopupShowEvent;
import com.prirarix.jfxcef.web.event.render.PopupShowEventAdapter;
import com.prirarix.jfxcef.web.event.render.PopupShowEventListener;
import com.prirarix.jfxcef.web.event.render.StartDraggingEvent;
import com.prirarix.jfxcef.web.event.render.StartDraggingEventAdapter;
import com.prirarix.jfxcef.web.event.render.StartDraggingEventListener;
import com.prirarix.jfxcef.web.event.request.BrowserEvent;
import com.prirarix.jfxcef.web.event.request.BrowserEventAdapter;
import com.prirarix.jfxcef.web.event.request.BrowserEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

import org.junit.jupiter.api.Test;

/**
 * Every handler delivers an event to adapters bound to its browser id or accepting it, and stops
 * at the first one that consumes it.
 */
class HandlerDispatchTest {

    /**
     * The browser id every event is fired for. The adapter named other is bound to ID + 1 and so
     * must be skipped.
     */
    private static final long ID = 7;

    /**
     * Registers a bound adapter, one bound to another browser and one accepting every id; fires
     * once unconsumed and once with every listener consuming.
     */
    private static void checkDispatch(BiFunction<Consumer<BaseEvent>, LongPredicate, BaseEventAdapter> factory,
            Consumer<BaseEventAdapter> register, LongConsumer fire) {
        // Names of the adapters that received the event, in the order they were reached.
        List<String> calls = new ArrayList<>();
        // A one-element array lets the lambda read a flag that the second round flips, since
        // captured locals must be effectively final.
        boolean[] consume = {false};
        String[] names = {"bound", "other", "accepting"};
        for (String name : names) {
            // The factory wraps this callback in a typed adapter. Its handle checks the event's
            // own fields before calling back, and its accept returns true only for the adapter
            // named accepting.
            BaseEventAdapter adapter = factory.apply(event -> {
                // The handler must put the fired id on the event, including for the adapter
                // reached through accept rather than by its bound id.
                assertEquals(ID, event.getBrowserId());
                calls.add(name);
                if (consume[0]) {
                    event.consume();
                }
            }, id -> name.equals("accepting"));
            // bound and accepting get ID and other gets ID + 1. accepting would also be reached
            // through its predicate, which ignores the id.
            adapter.setBrowserId(name.equals("other") ? ID + 1 : ID);
            register.accept(adapter);
        }
        // First round: nothing consumes, so bound and accepting each receive the event once and
        // other receives nothing.
        fire.accept(ID);
        // Sorting makes the assertion check only which adapters were reached, not the order the
        // handler reached them in.
        calls.sort(null);
        assertEquals(List.of("accepting", "bound"), calls);

        calls.clear();
        // Second round: every adapter consumes, so whichever is reached first must be the only one
        // called.
        consume[0] = true;
        fire.accept(ID);
        assertEquals(1, calls.size(), "a consumed event stops delivery");
    }

    /**
     * All four display kinds share one handler, so any leak between their listener sets would show
     * up as extra recorded calls.
     */
    @Test
    void displayHandlerDispatchesEachKind() {
        DisplayHandler handler = new DisplayHandler();
        // The title handed to onTitleChange must arrive unchanged in getTitle.
        checkDispatch((h, acc) -> new TitleChangeEventAdapter() {
            public void handle(TitleChangeEvent event) { assertEquals("t", event.getTitle()); h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> handler.addTitleChangeEventListener((TitleChangeEventListener) a), id -> handler.onTitleChange(id, "t"));
        // onAddressChange takes an extra argument, here 1, before the url, and only the url
        // reaches the event.
        checkDispatch((h, acc) -> new AddressChangeEventAdapter() {
            public void handle(AddressChangeEvent event) { assertEquals("u", event.getUrl()); h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> handler.addAddressChangeEventListener((AddressChangeEventListener) a), id -> handler.onAddressChange(id, 1, "u"));
        // onConsoleMessage takes level, message, a source string and line. The event keeps 3, m
        // and 9, and the source argument has no field in ConsoleEvent.
        checkDispatch((h, acc) -> new ConsoleEventAdapter() {
            public void handle(ConsoleEvent event) {
                assertEquals(3, event.getLevel());
                assertEquals("m", event.getMessage());
                assertEquals(9, event.getLine());
                h.accept(event);
            }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> handler.addConsoleEventListener((ConsoleEventListener) a), id -> handler.onConsoleMessage(id, 3, "m", "src", 9));
        // The true passed to onFullScreenModeChange must arrive through isFullScreen.
        checkDispatch((h, acc) -> new FullScreenEventAdapter() {
            public void handle(FullScreenEvent event) { assertTrue(event.isFullScreen()); h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> handler.addFullScreenEventListener((FullScreenEventListener) a), id -> handler.onFullScreenModeChange(id, true));

        // A listener that is not an adapter is never called, and removeAllListeners empties every set.
        List<String> plain = new ArrayList<>();
        // This lambda is a TitleChangeEventListener but not an adapter, and the test requires the
        // handler to skip it entirely.
        handler.addTitleChangeEventListener(event -> plain.add("plain"));
        handler.onTitleChange(ID, "t");
        assertTrue(plain.isEmpty());
        // If the title adapters from the first check survived this, the next check would record
        // their calls too and fail.
        handler.removeAllListeners();
        checkDispatch((h, acc) -> new TitleChangeEventAdapter() {
            public void handle(TitleChangeEvent event) { h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> handler.addTitleChangeEventListener((TitleChangeEventListener) a), id -> handler.onTitleChange(id, "t"));
    }

    @Test
    void renderHandlerDispatchesPopupShowDragAndCursorEvents() {
        // Covers the three render-handler kinds on one shared handler.
        RenderHandler handler = new RenderHandler();
        // The true given to onPopupShow must come back from isShow.
        checkDispatch((h, acc) -> new PopupShowEventAdapter() {
            public void handle(PopupShowEvent event) { assertTrue(event.isShow()); h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> handler.addPopupShowEventListener((PopupShowEventListener) a), id -> handler.onPopupShow(id, true));
        // The allowed-operations value 3 must pass to the event unchanged.
        checkDispatch((h, acc) -> new StartDraggingEventAdapter() {
            public void handle(StartDraggingEvent event) { assertEquals(3, event.getAllowedOps()); h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> handler.addStartDraggingEventListener((StartDraggingEventListener) a), id -> handler.onStartDragging(id, 3));
        // onCursorChange takes an int, here 2. Only dispatch is checked, not which Cursor the
        // event ends up holding.
        checkDispatch((h, acc) -> new CursorChangeEventAdapter() {
            public void handle(CursorChangeEvent event) { h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> handler.addCursorChangeEventListener((CursorChangeEventListener) a), id -> handler.onCursorChange(id, 2));
    }

    @Test
    void lifeSpanRequestMenuAndRouterHandlersDispatch() {
        // The handlers here each get their own instance, so their listener sets cannot interfere.
        LifeSpanHandler lifeSpanHandler = new LifeSpanHandler();
        // onAfterCreated fits the LongConsumer directly because it takes only the browser id.
        checkDispatch((h, acc) -> new AfterCreatedEventAdapter() {
            public void handle(AfterCreatedEvent event) { h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> lifeSpanHandler.addAfterCreatedEventListener((AfterCreatedEventListener) a), lifeSpanHandler::onAfterCreated);
        // Disposition code 6 given to onBeforePopup must arrive as
        // WindowOpenDisposition.NEW_POPUP, along with the url.
        checkDispatch((h, acc) -> new PopupEventAdapter() {
            public void handle(PopupEvent event) {
                assertEquals(WindowOpenDisposition.NEW_POPUP, event.getWindowOpenDisposition());
                assertEquals("u", event.getUrl());
                h.accept(event);
            }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> lifeSpanHandler.addPopupEventListener((PopupEventListener) a), id -> lifeSpanHandler.onBeforePopup(id, 6, "u"));

        RequestHandler requestHandler = new RequestHandler();
        // onBeforeBrowse takes an extra argument, here 1, before the url, and only the url reaches
        // the event.
        checkDispatch((h, acc) -> new BrowserEventAdapter() {
            public void handle(BrowserEvent event) { assertEquals("u", event.getUrl()); h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> requestHandler.addBrowserEventListener((BrowserEventListener) a), id -> requestHandler.onBeforeBrowse(id, 1, "u"));

        ContextMenuHandler menuHandler = new ContextMenuHandler();
        // Empty command and enabled arrays still produce an event that is delivered.
        checkDispatch((h, acc) -> new ContextMenuEventAdapter() {
            public void handle(ContextMenuEvent event) { h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> menuHandler.addContextMenuEventListener((ContextMenuEventListener) a),
                id -> menuHandler.runContextMenu(id, 1, 0, 0, new int[0], new boolean[0]));

        MessageRouterHandler routerHandler = new MessageRouterHandler();
        // The last argument of onQueryCanceled, here 5, must arrive as the query id.
        checkDispatch((h, acc) -> new JavaQueryCanceledEventAdapter() {
            public void handle(JavaQueryCanceledEvent event) { assertEquals(5, event.getQueryId()); h.accept(event); }
            public boolean accept(long id) { return acc.test(id); }
        }, a -> routerHandler.addJaveQueryCanceledEventListener((JavaQueryCanceledEventListener) a),
                id -> routerHandler.onQueryCanceled(id, 1, 5));
    }

    /**
     * Checks that the boolean results of the request and life-span handlers report whether a
     * listener consumed the event.
     */
    @Test
    void returnValuesFollowConsumption() {
        RequestHandler requestHandler = new RequestHandler();
        assertFalse(requestHandler.onBeforeBrowse(ID, 1, "u"), "no listener lets the navigation go on");
        // This adapter does not override accept, so only its bound id selects it. The ID + 1 call
        // below shows that another browser does not reach it.
        BrowserEventAdapter refusing = new BrowserEventAdapter() {
            public void handle(BrowserEvent event) { event.consume(); }
        };
        refusing.setBrowserId(ID);
        requestHandler.addBrowserEventListener(refusing);
        assertTrue(requestHandler.onBeforeBrowse(ID, 1, "u"), "a consuming listener cancels it");
        // No adapter is reached for another browser, so nothing consumes the event and the
        // navigation goes on.
        assertFalse(requestHandler.onBeforeBrowse(ID + 1, 1, "u"));

        // Unconsumed popups of these dispositions open their own window; a consumed one is blocked.
        LifeSpanHandler lifeSpanHandler = new LifeSpanHandler();
        // Each of these disposition codes must give false while no popup listener is registered.
        for (int disposition : new int[] {3, 5, 6, 7}) {
            assertFalse(lifeSpanHandler.onBeforePopup(ID, disposition, "u"));
        }
        PopupEventAdapter blocking = new PopupEventAdapter() {
            public void handle(PopupEvent event) { event.consume(); }
        };
        blocking.setBrowserId(ID);
        lifeSpanHandler.addPopupEventListener(blocking);
        // Once the adapter consumes the event, onBeforePopup answers true for disposition 6.
        assertTrue(lifeSpanHandler.onBeforePopup(ID, 6, "u"));
    }

    @Test
    void contextMenuItemsGetLabelsAndEnabledFlags() {
        ContextMenuHandler handler = new ContextMenuHandler();
        List<ContextMenuEvent> events = new ArrayList<>();
        ContextMenuEventAdapter adapter = new ContextMenuEventAdapter() {
            public void handle(ContextMenuEvent event) { events.add(event); }
        };
        adapter.setBrowserId(ID);
        handler.addContextMenuEventListener(adapter);
        // The command array and the enabled array run in parallel, one flag per id: 100 is
        // disabled, and -1 and 999 are enabled.
        handler.runContextMenu(ID, 1, 30, 40, new int[] {100, -1, 999}, new boolean[] {false, true, true});
        ContextMenuEvent event = events.get(0);
        // The two ints after the flag argument become the event's Point2D, with 30 as x and 40 as
        // y.
        assertEquals(30, event.getCoordinate().getX());
        assertEquals(40, event.getCoordinate().getY());
        List<ContextMenuEvent.CefMenuItem> items = event.getMenuItems();
        // Command 100 gets a fixed label from the handler, and its enabled flag comes from the
        // same index.
        assertEquals("\u540e\u9000", items.get(0).getLabel());
        assertFalse(items.get(0).isEnabled());
        // -1 keeps its id and gets a fixed label of its own.
        assertEquals(-1, items.get(1).getCommandId());
        assertEquals("\u5206\u9694\u7b26", items.get(1).getLabel());
        // 999 has no label in the handler, so the label stays null rather than an empty string.
        assertEquals(null, items.get(2).getLabel());
    }
}
