/*
 * Stand-in for AsyncHttpClient of koush's android-websockets socket.io client, as the app's
 * modified copy had it: only its nested SocketIORequest, which names the server, the namespace
 * (endpoint), the cookies and the headers of a socket.io connection and turns them into an
 * io.socket client Socket (io.socket:socket.io-client) for SocketIOClient.connect.
 */
package com.koushikdutta.http;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BrowserCompatSpec;

public final class AsyncHttpClient {

    private AsyncHttpClient() {
    }

    public static class SocketIORequest {
        private final String uri;
        private final String endpoint;
        private final CookieStore cookieStore;
        private final List<Header> headers;

        public SocketIORequest(String uri, String endpoint, List<Header> headers) {
            this(uri, endpoint, null, headers);
        }

        public SocketIORequest(String uri, String endpoint, CookieStore cookieStore, List<Header> headers) {
            this.uri = uri;
            this.endpoint = endpoint;
            this.cookieStore = cookieStore;
            this.headers = headers;
        }

        /**
         * A new, unopened Socket for this request, used by SocketIOClient.connect. The server is the
         * uri's scheme, host, port and query (its path is not used: socket.io answers under
         * /socket.io/); the namespace is the endpoint, "/" when there is none. Every handshake and
         * transport request carries the headers and, in one Cookie header, any Cookie headers given
         * plus the store's unexpired cookies for the uri's host (their paths are not checked, as
         * the socket's path is the transport's own).
         */
        public Socket newSocket() throws Exception {
            URI base = new URI(uri);
            String namespace = endpoint == null || endpoint.isEmpty() ? "/" : endpoint;
            URI target = new URI(base.getScheme() + "://" + base.getRawAuthority() + namespace
                    + (base.getRawQuery() == null ? "" : "?" + base.getRawQuery()));

            Map<String, List<String>> extra = new LinkedHashMap<String, List<String>>();
            List<String> cookies = new ArrayList<String>();
            if (headers != null) {
                for (Header h : headers) {
                    if ("Cookie".equalsIgnoreCase(h.getName())) {
                        cookies.add(h.getValue());
                    } else {
                        if (!extra.containsKey(h.getName())) extra.put(h.getName(), new ArrayList<String>());
                        extra.get(h.getName()).add(h.getValue());
                    }
                }
            }
            if (cookieStore != null) {
                boolean secure = "https".equalsIgnoreCase(base.getScheme()) || "wss".equalsIgnoreCase(base.getScheme());
                int port = base.getPort() != -1 ? base.getPort() : secure ? 443 : 80;
                BrowserCompatSpec spec = new BrowserCompatSpec();
                List<Cookie> matching = new ArrayList<Cookie>();
                Date now = new Date();
                for (Cookie c : cookieStore.getCookies()) {
                    String path = c.getPath() != null ? c.getPath() : "/";
                    if (!c.isExpired(now) && spec.match(c, new CookieOrigin(base.getHost(), port, path, secure))) {
                        matching.add(c);
                    }
                }
                if (!matching.isEmpty()) {
                    for (Header h : spec.formatCookies(matching)) cookies.add(h.getValue());
                }
            }
            if (!cookies.isEmpty()) {
                StringBuilder joined = new StringBuilder();
                for (String c : cookies) joined.append(joined.length() == 0 ? "" : "; ").append(c);
                extra.put("Cookie", Collections.singletonList(joined.toString()));
            }

            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = false;
            options.extraHeaders = extra;
            return IO.socket(target, options);
        }
    }
}
