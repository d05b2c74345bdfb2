/*
 * Checks how DownloadHandler decides whether a download may start and where it sends internal
 * download calls. onBeforeDownload answers with the return value of whichever listener consumes
 * the event: adapters bound to the fired browser id are tried first, and plain listeners run only
 * when no adapter consumed it. An unconsumed answer is ignored, and with no listener the answer is
 * false. Update and internal-download calls go to one optional InternalDownloadHandler.
 */
package com.prirarix.jfxcef.jni.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.jfxcef.jni.DownloadItem;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEvent;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEventAdapter;
import com.prirarix.jfxcef.web.event.downlaad.InternalDownloadHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DownloadHandlerTest {

    /**
     * Builds an adapter bound to browserId that records its name, consumes the event when asked
     * to, and returns the given answer whether or not it consumed.
     */
    private static DownloadEventAdapter adapter(long browserId, boolean consume, boolean answer, List<String> calls) {
        DownloadEventAdapter adapter = new DownloadEventAdapter() {
            public boolean handle(DownloadEvent event) {
                calls.add("adapter" + browserId);
                if (consume) {
                    event.consume();
                }
                return answer;
            }
        };
        adapter.setBrowserId(browserId);
        return adapter;
    }

    @Test
    void adaptersOfTheBrowserGoFirstThenPlainListeners() {
        DownloadHandler handler = new DownloadHandler();
        List<String> calls = new ArrayList<>();
        assertFalse(handler.onBeforeDownload(1, 5, "a.zip", "u"), "no listener: no download");

        // An unconsumed true does not count.
        handler.addDownloadEventListener(adapter(1, false, true, calls));
        // Bound to browser 2, so an event fired for browser 1 never reaches it even though it
        // would consume. That is why only adapter1 shows up in calls.
        handler.addDownloadEventListener(adapter(2, true, true, calls));
        // adapter1 returns true without consuming, so the handler still answers false.
        assertFalse(handler.onBeforeDownload(1, 5, "a.zip", "u"));
        assertEquals(List.of("adapter1"), calls);

        // Plain listeners run in the second pass, for every browser.
        calls.clear();
        // Records all three event fields, so the later assertion also proves that id 5, a.zip and
        // u reach the event unchanged.
        handler.addDownloadEventListener(event -> {
            calls.add("plain:" + event.getDownloadId() + ":" + event.getSuggestedName() + ":" + event.getUrl());
            event.consume();
            return true;
        });
        // adapter1 again leaves the event unconsumed, so the plain listener runs next and its
        // consumed true becomes the answer.
        assertTrue(handler.onBeforeDownload(1, 5, "a.zip", "u"));
        assertEquals(List.of("adapter1", "plain:5:a.zip:u"), calls);

        // A consuming adapter answers before any plain listener.
        calls.clear();
        // A second adapter for browser 1 that consumes and answers false.
        handler.addDownloadEventListener(adapter(1, true, false, calls));
        // Its false becomes the result, and the plain listener, which would have answered true, is
        // never reached.
        assertFalse(handler.onBeforeDownload(1, 5, "a.zip", "u"));
        assertFalse(calls.contains("plain:5:a.zip:u"));
    }

    @Test
    void internalDownloadsGoToTheInternalHandler() {
        DownloadHandler handler = new DownloadHandler();
        DownloadItem item = new DownloadItem();
        // With no internal handler set, updates report true and onInternalDownload returns without
        // failing.
        assertTrue(handler.onDownloadUpdated(item), "no internal handler answers true");
        handler.onInternalDownload(1, 2, "p");

        List<Object> seen = new ArrayList<>();
        handler.setInternalDownloadHandler(new InternalDownloadHandler() {
            public boolean onDownloadUpdated(DownloadItem downloadItem) {
                seen.add(downloadItem);
                return false;
            }

            public void onInternalDownload(long browserId, long downloadId, String filePath) {
                seen.add(browserId + ":" + downloadId + ":" + filePath);
            }
        });
        // Once a handler is set, its return value is passed straight back. Both calls hand on the
        // same item object and the arguments unchanged, as the two recorded entries show.
        assertFalse(handler.onDownloadUpdated(item));
        handler.onInternalDownload(1, 2, "p");
        assertSame(item, seen.get(0));
        assertEquals("1:2:p", seen.get(1));
    }
}
