/*
 * Loads two JavaFX image cursors, COPY and LINK, from PNG files on the classpath, once, when the
 * class is first initialized.
 */
package com.prirarix.jfxcef.util;

import java.io.IOException;
import java.io.InputStream;

import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.image.Image;

public class CustomCursorUtils {

    /**
     * Public and non-final. A cursor stays null if loading its image fails with an IOException,
     * because that exception is only printed.
     */
    public static Cursor COPY;
    public static Cursor LINK;

    private CustomCursorUtils() {
        throw new IllegalStateException("Utility class");
    }

    static {
        try (InputStream inputStream = CustomCursorUtils.class.getResourceAsStream("/cursor/copy.png")) {
            // This assert is checked only when assertions are enabled, for example with -ea.
            assert inputStream != null;
            Image imgCopy = new Image(inputStream);
            COPY = new ImageCursor(imgCopy);
        }catch (IOException e) {
        	e.printStackTrace();
        }

        try (InputStream inputStream = CustomCursorUtils.class.getResourceAsStream("/cursor/link.png")) {
            assert inputStream != null;
            Image imgLink = new Image(inputStream);
            LINK = new ImageCursor(imgLink);
        }catch (IOException e) {
        	e.printStackTrace();
        }
    }

}
