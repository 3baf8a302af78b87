/*
 * Base of the stand-in back ends: a small HTTP server on 127.0.0.1 (the JDK's HttpServer) that
 * hands each request to answer() and sends the Reply back. Subclasses keep their own state.
 */
package com.pelvatix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public abstract class StandIn implements HttpHandler {
    private final HttpServer server;

    protected StandIn(int port) throws IOException {
        this(port, null);
    }

    /** An HTTPS server when tls is given. */
    protected StandIn(int port, SSLContext tls) throws IOException {
        if (tls == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } else {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    protected abstract Reply answer(Request request) throws Exception;

    public void stop() {
        server.stop(0);
    }

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(new Request(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        for (Map.Entry<String, List<String>> header : reply.headers.entrySet())
            exchange.getResponseHeaders().put(header.getKey(), header.getValue());
        if (reply.type != null)
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    public static class Request {
        public final String method;
        public final String path;
        public final String body;
        /** The body as sent (a multipart upload is not text). */
        public final byte[] bytes;
        public final Map<String, String> query;
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = decode(exchange.getRequestURI().getRawQuery());
            bytes = read(exchange.getRequestBody());
            body = new String(bytes, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The form fields of a url-encoded body. */
        public Map<String, String> form() {
            return decode(body);
        }

        public String cookie(String name) {
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            if (headers != null)
                for (String header : headers)
                    for (String pair : header.split(";")) {
                        String[] kv = pair.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals(name))
                            return kv[1];
                    }
            return null;
        }

        static Map<String, String> decode(String encoded) {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            if (encoded != null && !encoded.isEmpty())
                for (String pair : encoded.split("&")) {
                    String[] kv = pair.split("=", 2);
                    try {
                        fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            return fields;
        }

        static byte[] read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    public static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply xml(String xml) {
            return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            if (!headers.containsKey(name))
                headers.put(name, new java.util.ArrayList<String>());
            headers.get(name).add(value);
            return this;
        }
    }
}
