/*
 * Checks how the frame data pool counts buffers: a request in bytes is rounded up to whole items
 * of ITEM_SIZE, borrowed items count as active, and returning them frees capacity again.
 */
package com.prirarix.jfxcef.web.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CefFrameDataPoolTest {

    @Test
    void itemsAreCountedInWholeMebibytes() {
        CefFrameDataPool pool = new CefFrameDataPool();
        assertEquals(5, pool.getNumIdle());
        assertEquals(0, pool.borrowItems(0).size());
        // Two items plus one byte rounds up to three items, each a full ITEM_SIZE array.
        List<byte[]> three = pool.borrowItems(2 * CefFrameDataFactory.ITEM_SIZE + 1);
        assertEquals(3, three.size());
        assertEquals(CefFrameDataFactory.ITEM_SIZE, three.get(0).length);
        assertEquals(1, pool.borrowItems(CefFrameDataFactory.ITEM_SIZE).size());
        assertEquals(4, pool.getNumActive());

        // With 4 items active, 76 more fit but 76 items plus one byte do not, a total of 80. After
        // three are returned, 1 + 79 again makes 80.
        assertTrue(pool.hasRemaining(76 * CefFrameDataFactory.ITEM_SIZE));
        assertFalse(pool.hasRemaining(76 * CefFrameDataFactory.ITEM_SIZE + 1));
        pool.returnItems(three);
        assertEquals(1, pool.getNumActive());
        assertTrue(pool.hasRemaining(79 * CefFrameDataFactory.ITEM_SIZE));
        pool.close();
    }
}
