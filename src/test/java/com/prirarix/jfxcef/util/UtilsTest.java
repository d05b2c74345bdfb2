/*
 * Covers IoUtils and KeyCodeUtils. IoUtils reads a stream in full and builds the blank,
 * network-error and 404 pages as UTF-8 bytes. KeyCodeUtils turns JavaFX key codes into Windows
 * virtual-key codes.
 */
package com.prirarix.jfxcef.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * Decodes page bytes as UTF-8 so the assertions can search them as text.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void ioUtilsReadsStreamsAndBuildsPages() throws IOException {
        // The array is 3000 bytes and only the last byte is non-zero. A read that stops at a
        // buffer boundary or drops the tail fails the comparison.
        byte[] data = new byte[3000];
        data[2999] = 7;
        assertArrayEquals(data, IoUtils.getByteBuffer2(new ByteArrayInputStream(data)));

        String notFound = text(IoUtils.get404ByteBuffer("jfxcef://dir/missing.html"));
        assertTrue(notFound.contains("<title>Error 404</title>"));
        assertTrue(notFound.contains("File  missing.html does not exist"));
        // A URL ending in a slash has an empty last segment, so the 404 text shows three spaces
        // where a file name would be.
        assertTrue(text(IoUtils.get404ByteBuffer("http://x/")).contains("File   does not exist"));
        assertTrue(text(IoUtils.getBlankPageByteBuffer()).contains("<title>blank</title><"));
        assertTrue(text(IoUtils.getNetworkErrorByteBuffer()).contains("网络连接错误"));
    }

    @Test
    void keyCodesMapToWindowsVirtualKeys() {
        // These five keys have JavaFX codes that differ from their Windows virtual-key codes, so
        // they are remapped.
        assertEquals(46, KeyCodeUtils.getWindowsKeyCode(KeyCode.DELETE));
        assertEquals(190, KeyCodeUtils.getWindowsKeyCode(KeyCode.PERIOD));
        assertEquals(13, KeyCodeUtils.getWindowsKeyCode(KeyCode.ENTER));
        assertEquals(189, KeyCodeUtils.getWindowsKeyCode(KeyCode.MINUS));
        assertEquals(45, KeyCodeUtils.getWindowsKeyCode(KeyCode.INSERT));
        // Every other key keeps its JavaFX code.
        assertEquals(65, KeyCodeUtils.getWindowsKeyCode(KeyCode.A));
        assertEquals(9, KeyCodeUtils.getWindowsKeyCode(KeyCode.TAB));
        assertEquals(123, KeyCodeUtils.getWindowsKeyCode(KeyCode.F12));
    }
}
