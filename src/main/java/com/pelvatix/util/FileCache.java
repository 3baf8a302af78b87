package com.pelvatix.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File-based cache. This caching mechanism uses the temp storage space inside
 * the private memory space for this application.
 */
public class FileCache {

    private File cacheDir;

    /**
     * Setup a file-based cache in the temp directory.
     *
     * @param context The application context
     */
    public FileCache(Context context) {
        // Find the dir to save cached files
        cacheDir = context.getCacheDir();
    }

    public String put(String key, InputStream data) throws IOException {
        File file = getFilePath(key);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = data.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }

        return file.getAbsolutePath();
    }


    public InputStream get(String key) {
        return get(key, 0);
    }

    /**
     * Synchronously retrieve the file for that key
     *
     * @param key         The name for this item
     * @param stalerecord The earliest accepted modification time (in ms since 1970-01-01) for this item;
     *                    files dated more than ten minutes in the future are ignored as well
     * @return InputStream The input stream INTO this file, or null
     */
    public synchronized InputStream get(String key, long stalerecord) {
        File file = getFilePath(key);

        InputStream item = null;
        if (file.exists()) {
            long lastTime = file.lastModified();
            if (lastTime >= stalerecord && lastTime <= System.currentTimeMillis() + (1000L * 60L * 10L)) {
                try {
                    item = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // not a problem
                } catch (Exception e) {
                    // definitely a problem
                }
            }
        }
        return item;
    }

    public synchronized void clear() {
        File[] files = cacheDir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    public static synchronized void clear(Context context) {
        File dir = context.getCacheDir();
        File[] files = dir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }


    /**
     * Returns the file path associated with the key name, where the actual file may or may not exist.
     */
    public File getFilePath(String key) {
        return new File(this.cacheDir, Math.abs(key.hashCode()) + ".cachefile");
    }

    /**
     * Deletes the file and the corresponding entry from the cache
     *
     * @return true if the file was deleted
     */
    public synchronized boolean remove(String key) {
        File file = getFilePath(key);
        return file.delete();
    }


}
