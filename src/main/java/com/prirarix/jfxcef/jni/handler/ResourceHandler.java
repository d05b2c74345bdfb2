package com.prirarix.jfxcef.jni.handler;

import com.prirarix.jfxcef.jni.ResourceResponse;
import com.prirarix.jfxcef.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceHandler.class);

    public byte[] read(String urlStr) throws IOException {
        String newUrlStr = adjustUrl(urlStr);
        String jfxcefPrefix = "jfxcef://";
        if (urlStr.startsWith(jfxcefPrefix)) {
            return handleJfxcef(urlStr);
        }
        URL url = new URL(newUrlStr);
        // An IOException from openConnection propagates to the caller; only failures inside the
        // try become a 404 page.
        URLConnection urlConnection = url.openConnection();
        try (InputStream inputStream = urlConnection.getInputStream()){
            return IoUtils.getByteBuffer2(inputStream);
        }catch (IOException exp) {
            return IoUtils.get404ByteBuffer(newUrlStr);
        }
    }

    public ResourceResponse createRequest(String urlStr) {
        return new ResourceResponse(adjustUrl(urlStr));
    }

    private String adjustUrl(String urlStr) {
        LOGGER.debug("read url:{}", urlStr);
        // URI.create throws IllegalArgumentException on a malformed string before any prefix is
        // tested, so even jfxcef URLs must parse.
        URI uri = URI.create(urlStr);
        String finalUrl = urlStr;
        String jarPrefix = "http://jar";
        String secureJarPrefix = "https://jar";
        String platformPrefix = "http://platform";
        String securePlatformPrefix = "https://platform";

        if (urlStr.startsWith(jarPrefix) || urlStr.startsWith(secureJarPrefix)) {
            finalUrl = "jar:" + uri.getPath().substring(1);
        } else if (urlStr.startsWith(platformPrefix) || urlStr.startsWith(securePlatformPrefix)) {
            finalUrl = "platform:" + uri.getPath();
        }
        LOGGER.debug("adjust url:{}", finalUrl);
        return finalUrl;
    }

    private byte[] handleJfxcef(String urlStr) {
        String blankPrefix = "jfxcef://blank";
        String errorPrefix = "jfxcef://network-error";
        if (urlStr.startsWith(blankPrefix)) {
            return IoUtils.getBlankPageByteBuffer();
        } else if (urlStr.startsWith(errorPrefix)) {
            return IoUtils.getNetworkErrorByteBuffer();
        }
        return IoUtils.get404ByteBuffer(urlStr);
    }

}
