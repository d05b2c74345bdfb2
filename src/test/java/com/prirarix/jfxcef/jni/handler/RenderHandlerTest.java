/*
 * Unit-tests the render callbacks without a browser. Paint frames are filtered by their
 * dirty-rectangle array and browser id before they reach PaintEventAdapter listeners. Engine
 * cursor-type and drag-operation codes become JavaFX cursors, delivered through CursorChangeEvent
 * and UpdateDragCursorEvent listeners. Each test builds its own RenderHandler, binds adapters to a
 * browser id with setBrowserId, calls the on* callbacks directly and records what the listeners
 * receive.
 */
package com.prirarix.jfxcef.jni.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.jfxcef.FxTestSupport;
import com.prirarix.jfxcef.util.CustomCursorUtils;
import com.prirarix.jfxcef.web.event.render.CursorChangeEvent;
import com.prirarix.jfxcef.web.event.render.CursorChangeEventAdapter;
import com.prirarix.jfxcef.web.event.render.PaintEvent;
import com.prirarix.jfxcef.web.event.render.PaintEventAdapter;
import com.prirarix.jfxcef.web.event.render.UpdateDragCursorEvent;
import com.prirarix.jfxcef.web.event.render.UpdateDragCursorEventAdapter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Cursor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RenderHandlerTest {

    @BeforeAll
    static void startToolkit() {
        // The copy and link drag cursors are images, which need the toolkit.
        FxTestSupport.startToolkit();
    }

    /**
     * The dirty array is read in groups of four ints: x, y, width, height. No frame is produced
     * when the array is empty, when it is shorter than four ints ({0, 0, 4}), when the first
     * rectangle has zero width ({0, 0, 0, 4}), or when the first rectangle has zero height even if
     * a full rectangle follows it ({0, 0, 4, 0, 0, 0, 4, 4}).
     */
    @Test
    void paintWithoutDirtyRectOrWithAnEmptyOneIsDropped() {
        RenderHandler handler = new RenderHandler();
        List<PaintEvent> frames = new ArrayList<>();
        // Two adapters are bound to browser 3, so the size of frames shows whether a frame reaches
        // one listener or both.
        for (int i = 0; i < 2; i++) {
            // A frame goes to the first matching listener only, consumed or not.
            PaintEventAdapter adapter = new PaintEventAdapter() {
                public void handle(PaintEvent event) { frames.add(event); }
            };
            adapter.setBrowserId(3);
            handler.addPaintEventListener(adapter);
        }
        // A 4x4 frame at four bytes per pixel needs 64 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 4 * 4);
        handler.onPaint(3, false, 4, 4, buffer, new int[0]);
        handler.onPaint(3, false, 4, 4, buffer, new int[] {0, 0, 4});
        handler.onPaint(3, false, 4, 4, buffer, new int[] {0, 0, 0, 4});
        handler.onPaint(3, false, 4, 4, buffer, new int[] {0, 0, 4, 0, 0, 0, 4, 4});
        assertTrue(frames.isEmpty());

        // The popup flag and the first rectangle 1, 2, 3, 2 survive, while the second rectangle 0,
        // 0, 4, 4 is dropped.
        handler.onPaint(3, true, 4, 4, buffer, new int[] {1, 2, 3, 2, 0, 0, 4, 4});
        assertEquals(1, frames.size());
        PaintEvent frame = frames.get(0);
        assertTrue(frame.isPopup());
        assertEquals(3, frame.getBrowserId());
        assertSame(buffer, frame.getBuffer());
        // Only the first dirty rectangle is kept.
        assertEquals(1, frame.getDirtyRect().getX());
        assertEquals(2, frame.getDirtyRect().getY());
        assertEquals(3, frame.getDirtyRect().getWidth());
        assertEquals(2, frame.getDirtyRect().getHeight());
        assertEquals(false, frame.isKeyFrame());
        // No listener is bound to browser 4, so frames stays at one.
        handler.onPaint(4, false, 4, 4, buffer, new int[] {0, 0, 4, 4});
        assertEquals(1, frames.size(), "another browser's frame is not delivered");
    }

    /**
     * Codes with no mapping, type 99 and drag operation 16, fall back to Cursor.DEFAULT. Some
     * listed codes also give DEFAULT: types 0, 5 and 14 and drag operation 3.
     */
    @Test
    void cursorTypesAndDragOperationsMapToJavaFxCursors() {
        RenderHandler handler = new RenderHandler();
        List<Cursor> cursors = new ArrayList<>();
        CursorChangeEventAdapter cursorAdapter = new CursorChangeEventAdapter() {
            public void handle(CursorChangeEvent event) { cursors.add(event.getCursor()); }
        };
        cursorAdapter.setBrowserId(1);
        handler.addCursorChangeEventListener(cursorAdapter);
        // Each code yields exactly one event in call order, so the expected list lines up index by
        // index with this array.
        for (int type : new int[] {0, 1, 2, 3, 4, 5, 6, 13, 14, 29, 34, 37, 41, 99}) {
            handler.onCursorChange(1, type);
        }
        assertEquals(List.of(Cursor.DEFAULT, Cursor.CROSSHAIR, Cursor.HAND, Cursor.TEXT, Cursor.WAIT, Cursor.DEFAULT,
                Cursor.E_RESIZE, Cursor.W_RESIZE, Cursor.DEFAULT, Cursor.MOVE, Cursor.WAIT, Cursor.NONE,
                Cursor.CLOSED_HAND, Cursor.DEFAULT), cursors);

        cursors.clear();
        UpdateDragCursorEventAdapter dragAdapter = new UpdateDragCursorEventAdapter() {
            public void handle(UpdateDragCursorEvent event) { cursors.add(event.getCursor()); }
        };
        dragAdapter.setBrowserId(1);
        handler.addUpdateDragCursorEventListener(dragAdapter);
        for (int operation : new int[] {0, 1, 2, 3, 16}) {
            handler.onUpdateDragCursor(1, operation);
        }
        // COPY and LINK are image cursors. Checking them for null first tells a failed image load
        // apart from a wrong mapping.
        assertNotNull(CustomCursorUtils.COPY);
        assertNotNull(CustomCursorUtils.LINK);
        assertEquals(List.of(Cursor.NONE, CustomCursorUtils.COPY, CustomCursorUtils.LINK, Cursor.DEFAULT, Cursor.DEFAULT),
                cursors);
    }
}
