/*
 * Tests two parsers without an engine: splitting a javaQuery request into method and params, and
 * mapping integer codes, including null, to WindowOpenDisposition.
 */
package com.prirarix.jfxcef.web.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prirarix.jfxcef.web.event.js.JavaQueryEvent;
import com.prirarix.jfxcef.web.event.lifespan.WindowOpenDisposition;

import org.junit.jupiter.api.Test;

class EventParsingTest {

    private static JavaQueryEvent query(String request) {
        return new JavaQueryEvent(EventParsingTest.class, 1, request);
    }

    @Test
    void javaQueryRequestSplitsIntoMethodAndParams() {
        // The request is split at its first comma, so params may hold commas and equals signs, as
        // the JSON value shows.
        assertEquals("foo", query("method=foo,params=a,b").getRequestMethod());
        assertEquals("a,b", query("method=foo,params=a,b").getRequestParams());
        assertEquals("{\"id\":1,\"value\":\"x=y\"}",
                query("method=setReturnValue,params={\"id\":1,\"value\":\"x=y\"}").getRequestParams());
        assertEquals("foo", query("method=foo").getRequestMethod());
        // No params, or nothing after the comma, gives null rather than an empty string.
        assertNull(query("method=foo").getRequestParams());
        assertNull(query("method=foo,").getRequestParams());
    }

    @Test
    void malformedJavaQueryRequestsThrow() {
        // No method= prefix, an empty method, a params part without '=', or an '=' with no value
        // is rejected with IllegalArgumentException. A plain trailing comma is not rejected.
        assertThrows(IllegalArgumentException.class, () -> query("foo").getRequestMethod());
        assertThrows(IllegalArgumentException.class, () -> query("method=,params=a").getRequestMethod());
        assertThrows(IllegalArgumentException.class, () -> query("method=foo,params").getRequestParams());
        assertThrows(IllegalArgumentException.class, () -> query("method=foo,params=").getRequestParams());
    }

    @Test
    void windowOpenDispositionMapsCodesAndUnknownValues() {
        // Only 4, 6 and 10 are checked as named values; 1, 0, 11 and null all fall back to
        // UNKNOWN, so get takes a nullable Integer.
        assertEquals(WindowOpenDisposition.UNKNOWN, WindowOpenDisposition.get(1));
        assertEquals(WindowOpenDisposition.NEW_FOREGROUND_TAB, WindowOpenDisposition.get(4));
        assertEquals(WindowOpenDisposition.NEW_POPUP, WindowOpenDisposition.get(6));
        assertEquals(WindowOpenDisposition.IGNORE_ACTION, WindowOpenDisposition.get(10));
        assertEquals(WindowOpenDisposition.UNKNOWN, WindowOpenDisposition.get(0));
        assertEquals(WindowOpenDisposition.UNKNOWN, WindowOpenDisposition.get(11));
        assertEquals(WindowOpenDisposition.UNKNOWN, WindowOpenDisposition.get(null));
    }
}
