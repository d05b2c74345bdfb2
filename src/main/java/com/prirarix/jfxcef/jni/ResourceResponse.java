package com.prirarix.jfxcef.jni;

import java.net.URLConnection;

/**
 * 资源响应信息，由本地代码读取
 */
public class ResourceResponse {

    private final String url;

    public ResourceResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Guessed from the url's file name; null when the name is not known.
     */
    public String getMimeType() {
        // Only the name is looked at, never the content; a url ending in .png gives image/png.
        return URLConnection.guessContentTypeFromName(url);
    }
}
