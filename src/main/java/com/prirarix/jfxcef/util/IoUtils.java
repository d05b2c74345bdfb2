/*
 * Builds response bodies as byte arrays. One method drains an input stream, and the others render
 * small fixed HTML pages encoded as UTF-8.
 */
package com.prirarix.jfxcef.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IoUtils {

    private IoUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * available() only sizes the initial buffer; the loop reads 1 KB chunks until read returns -1.
     * The stream is not closed here, so the caller owns it; ResourceHandler closes it with
     * try-with-resources.
     */
    public static byte[] getByteBuffer2(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(inputStream.available());
        byte[] buffer = new byte[1024];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        return outputStream.toByteArray();
    }

    public static byte[] get404ByteBuffer(String url) {
        String html = "<html><head><title>Error 404</title></head><body><h1>Error 404</h1>File  " + url.substring(url.lastIndexOf('/') + 1) + " does not exist</body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getBlankPageByteBuffer() {
        String html = "<html><head><title>blank</title></head><body><h1>空白页</h1></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getNetworkErrorByteBuffer() {
        String html = "<html><head></head><body><h1>网络连接错误</h1></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

}
