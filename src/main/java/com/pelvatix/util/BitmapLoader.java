/*
 * Opens raw image bytes for a key, used on a file-cache miss.
 */
package com.pelvatix.util;

import java.io.InputStream;

public interface BitmapLoader {
    public InputStream load(String key) throws Exception;
}
