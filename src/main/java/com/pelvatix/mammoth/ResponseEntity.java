/*
 * Captures an HTTP response as plain fields (headers, status code and reason, body bytes and a
 * capture time) so Gson can write it to a file and read it back. from reads the whole entity into
 * memory, save stamps the time and writes JSON through IOUtils, and load parses a file back into
 * an instance. Getters rebuild a StatusLine and return a fresh stream over the body on each call.
 */
package com.pelvatix.mammoth;

import com.google.gson.Gson;
import com.pelvatix.util.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * A serializable proxy for persisting <code>HttpResponse</code> instances.
 *
 */
class ResponseEntity {
    /**
     * Observed response timestamp.
     */
    private long timestamp;
    /**
     * Observed response headers; indexed by their original header field names.
     */
    private Map<String, String> headers = Collections.emptyMap();
    /**
     * HTTP status code.
     */
    private int statusCode;
    /**
     * Reason phrase corresponding to the status code.
     */
    private String statusMessage;
    /**
     * Stores the response body.
     */
    private byte[] body;

    /**
     * Instances are created via {@link #from(HttpResponse)} or {@link #load(String)}.
     */
    private ResponseEntity() {
    }


    /**
     * Static factory method; returns an instance from a live
     * <code>HttpResponse</code> object.
     *
     * @param response Source response.
     * @return <code>ResponseEntity</code> instance.
     */
    public static ResponseEntity from(HttpResponse response) throws IllegalStateException, IOException {
        ResponseEntity entity = new ResponseEntity();
        // Headers are reduced to one value per name by IOUtils.convertHeaders.
        entity.headers = IOUtils.convertHeaders(response.getAllHeaders());
        // Records when the response was captured; save later replaces this with the save time.
        entity.timestamp = System.currentTimeMillis();

        StatusLine sl = response.getStatusLine();
        entity.statusCode = sl.getStatusCode();
        entity.statusMessage = sl.getReasonPhrase();


        HttpEntity httpEntity = response.getEntity();

        // A response without an entity gets an empty array instead, so getBody has bytes to wrap.
        if (httpEntity != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads the entire entity into memory, so the live response is no longer needed
            // afterwards.
            StreamCopier.copy(httpEntity.getContent(), baos);
            entity.body = baos.toByteArray();
        } else {
            entity.body = new byte[]{};
        }

        return entity;
    }

    /**
     * Fetch the response timestamp.
     *
     * @return <code>long</code>, representing the reception timestamp.
     */
    public long getCachedTimeHint() {
        // Milliseconds since the epoch, taken at from or at the most recent save.
        return this.timestamp;
    }

    /**
     * Observe the response headers.
     *
     * @return <code>Map&lt;String,String&gt;</code> instance.
     */
    public Map<String, String> getHeaders() {
        // Returns the stored map itself, not a copy.
        return this.headers;
    }

    /**
     * Access the primary response status, captured earlier in the HTTP exchange.
     *
     * @return <code>StatusLine</code> instance.
     */
    public StatusLine getHttpStatus() {
        // A new status line is built on every call, always as HTTP/1.1.
        return IOUtils.createStatusLine(this.statusCode, this.statusMessage);
    }


    /**
     * Allows customers to read/interrogate the originally observed HTTP response.
     *
     * @return The contents of the {@link org.apache.http.HttpResponse} entity, encoded
     * into an {@link InputStream}.
     */
    public InputStream getBody() {
        // Each call returns a new stream positioned at the first byte, so the body can be read
        // more than once.
        return new ByteArrayInputStream(this.body);
    }


    /**
     * --do not call this on a UI thread--
     * <p/>
     * Persists a response entity as JSON.
     *
     * @param filePath Persistent store.
     * @param entity   Entity being persisted.
     * @throws IOException If an error occurs in I/O while persisting the response entity.
     */
    static void save(String filePath, ResponseEntity entity) throws IOException {
        // Changes the timestamp of the entity passed in, so getCachedTimeHint afterwards reports
        // the save time.
        entity.timestamp = System.currentTimeMillis();
        File store = IOUtils.touch(filePath);
        Gson gson = new Gson();
        // getBytes uses the platform default charset, and load decodes with new String using the
        // same default.
        byte[] data = gson.toJson(entity).getBytes();
        IOUtils.write(data, store);
    }

    /**
     * Loads a serialized response from the local filesystem.
     *
     * @param filePath Persistent store.
     * @return <code>ResponseEntity</code> instance.
     * @throws IOException If the file cannot be read.
     */
    static ResponseEntity load(String filePath) throws IOException {
        File store = new File(filePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole file is read into memory before parsing.
        IOUtils.copy(store, baos);
        String data = new String(baos.toByteArray());
        Gson gson = new Gson();
        // Gson fills the private fields from the JSON written by save, including the body bytes.
        return gson.fromJson(data, ResponseEntity.class);
    }
}
