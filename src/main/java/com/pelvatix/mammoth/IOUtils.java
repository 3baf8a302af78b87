/*
 * Static helpers shared by the caching and response code: a file name derived from a request URI,
 * conversion of a header array to a map, creation of empty files, byte copying through
 * StreamCopier, and HTTP/1.1 status lines for rebuilt responses. touch and computeKey together
 * find the cache file for a request in the app's cache directory.
 */
package com.pelvatix.mammoth;

import android.content.Context;

import com.pelvatix.util.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicStatusLine;

/**
 * Internal utility class for managing I/O operations and common encodings;
 * do not expose this.
 */
final class IOUtils {
    /**
     * Implements the naming convention for caching resources based on HTTP URI;
     * the URI is URL-encoded, so the key has no path separator.
     *
     * @param req Request being inspected.
     * @return String cache key computed from the source URI.
     */
    static String computeKey(HttpUriRequest req) throws UnsupportedEncodingException {
        // For example, "/a/b?x=1" gives "%2Fa%2Fb%3Fx%3D1". The encoding can be undone, so
        // distinct URIs keep distinct keys: "/a-b" and "/a.b" stay "%2Fa-b" and "%2Fa.b".
        return URLEncoder.encode(req.getRequestLine().getUri(), "UTF-8");
    }

    /**
     * Converts HTTP response headers to a <code>String</code> to <code>String</code> map.
     *
     * @param headers Headers to convert.
     * @return <code>Map&lt;String,String&gt;</code> instance.
     */
    static Map<String, String> convertHeaders(Header[] headers) {
        // Each header name keeps only the last value seen, because put overwrites earlier entries
        // of the same exact name. Repeated headers are therefore reduced to one value.
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i++) {
            result.put(headers[i].getName(), headers[i].getValue());
        }

        return result;
    }

    /**
     * Creates the cache file for the request, if it does not exist yet.
     *
     * @param context Provides the cache directory.
     * @param request Request whose URI resolves the data source.
     * @return <code>File</code> instance.
     * @throws IOException If an unrecoverable error occurs in managing I/O.
     */
    static File touch(Context context, HttpUriRequest request) throws IOException {
        // The cache file name comes from computeKey, and the file sits directly in the app's cache
        // directory.
        String key = computeKey(request);
        File file = new File(context.getCacheDir(), key);
        // An existing file is left alone, including its modification time. A new one is created
        // empty and stamped with the current time.
        if (!file.exists()) {
            // open the file for writing, allowing it
            // to be created as needed
            new FileOutputStream(file).close();
            // set the cache entry date to the current time
            file.setLastModified(System.currentTimeMillis());
        }

        return file;
    }

    /**
     * Creates the file at the given path, if it does not exist yet.
     *
     * @param filePath Points to the data source.
     * @return <code>File</code> instance.
     * @throws IOException If an unrecoverable error occurs in managing I/O.
     */
    static File touch(String filePath) throws IOException {
        // Same as the request-based touch but for an explicit path; the parent directory has to
        // exist for FileOutputStream to create the file.
        File file = new File(filePath);
        if (!file.exists()) {
            // open the file for writing, allowing it
            // to be created as needed
            new FileOutputStream(file).close();
            // set the cache entry date to the current time
            file.setLastModified(System.currentTimeMillis());
        }

        return file;
    }

    /**
     * Convenience method to write data into a specified file.
     *
     * @param src    Data source.
     * @param target Data destination.
     * @throws IOException If an error occurs in performing I/O operations.
     */
    static void write(byte[] src, File target) throws IOException {
        // Opening the FileOutputStream truncates target, so its previous contents are replaced by
        // src.
        ByteArrayInputStream bais = new ByteArrayInputStream(src);
        FileOutputStream fos = new FileOutputStream(target);
        try {
            StreamCopier.copy(bais, fos);
        } finally {
            fos.close();
        }
    }

    /**
     * Convenience method to write data into a specified {@link OutputStream}.
     *
     * @param src    Data source.
     * @param target Data destination.
     * @throws IOException If an error occurs in performing I/O operations.
     */
    static void copy(File src, OutputStream target) throws IOException {
        // Streams the whole file into target; the caller keeps ownership of target.
        FileInputStream fis = new FileInputStream(src);
        StreamCopier.copy(fis, target);
    }

    /**
     * Convenience method for creating an HTTP/1.1 status line using a
     * status code and a reason phrase.
     *
     * @param statusCode    HTTP status code.
     * @param statusMessage Reason phrase.
     * @return <code>StatusLine</code> instance.
     */
    static final StatusLine createStatusLine(int statusCode, String statusMessage) {
        // Always HTTP/1.1, whatever protocol version the captured response used.
        final ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
        return new BasicStatusLine(protocolVersion, statusCode, statusMessage);

    }
}
