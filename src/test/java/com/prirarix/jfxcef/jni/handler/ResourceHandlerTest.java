package com.prirarix.jfxcef.jni.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceHandlerTest {

    private final ResourceHandler handler = new ResourceHandler();

    /**
     * Decodes the returned bytes as UTF-8 so the page text can be searched with contains.
     */
    private String read(String url) throws IOException {
        return new String(handler.read(url), StandardCharsets.UTF_8);
    }

    @Test
    void jarAndPlatformUrlsAreMapped() {
        assertEquals("jar:file:/a.jar!/p/x.html", handler.createRequest("http://jar/file:/a.jar!/p/x.html").getUrl());
        assertEquals("jar:file:/a.jar!/p/x.html", handler.createRequest("https://jar/file:/a.jar!/p/x.html").getUrl());
        assertEquals("platform:/plugin/x.css", handler.createRequest("http://platform/plugin/x.css").getUrl());
        assertEquals("http://localhost/x.html", handler.createRequest("http://localhost/x.html").getUrl());
        assertEquals("text/html", handler.createRequest("http://localhost/x.html").getMimeType());
        assertEquals("application/zip", handler.createRequest("http://localhost/x.zip").getMimeType());
        assertNull(handler.createRequest("jfxcef://blank").getMimeType());
        // A space in the host makes createRequest throw IllegalArgumentException rather than
        // return a request.
        assertThrows(IllegalArgumentException.class, () -> handler.createRequest("http://bad host/"));
    }

    @Test
    void readServesFilesJfxcefPagesAnd404s(@TempDir Path dir) throws IOException {
        Path page = dir.resolve("page.html");
        Files.write(page, "<title>t</title>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<title>t</title>", read(page.toUri().toString()));
        // The 404 page names only the last path segment, gone.html, between two spaces.
        assertTrue(read(dir.resolve("gone.html").toUri().toString()).contains("File  gone.html does not exist"));

        assertTrue(read("jfxcef://blank").contains("<title>blank</title>"));
        assertTrue(read("jfxcef://network-error").contains("网络连接错误"));
        assertTrue(read("jfxcef://nothing/here").contains("File  here does not exist"));
        // A scheme with no URL handler surfaces as MalformedURLException instead of a 404 page.
        assertThrows(MalformedURLException.class, () -> handler.read("nosuch:thing"));
    }
}
