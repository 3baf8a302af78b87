/*
 * Wraps one Apache HttpClient behind the HttpClient interface, using AndroidHttpClient when the
 * builder's reuse flag is set and DefaultHttpClient otherwise. Both are given the builder's
 * timeout and buffer size, with stale checking and redirects turned off. Interceptors added
 * through the transport go into two maps keyed by interceptor class. DefaultHttpClient also gets
 * them natively and runs them itself, while for AndroidHttpClient every execute overload replays
 * the maps by hand through RequestPlugin and ResponsePlugin around the call. Builder.build
 * constructs the transport and then passes it to HttpInterceptionManager.inject; newInstance and
 * the static doGet helpers wrap that for one-shot use, and close shuts the client down and empties
 * both maps.
 */
package com.pelvatix.mammoth;

import android.net.http.AndroidHttpClient;

import com.pelvatix.util.collections.Function;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * An HTTP transport facade.
 * <p/>
 * By default, the transport has the following operational
 * characteristics:
 * <ul>
 * <li>Timeout: {@link #DEFAULT_MILLIS_TIMEOUT}</li>
 * <li>Buffer Size: {@link #SO_BUFF_SZ}</li>
 * <li>Device-aware headers enabled</li>
 * <li>Does not reuse/cache connections</li>
 * </ul>
 * You may modify the default configuration by configuring a
 * {@link com.pelvatix.mammoth.HttpTransport.Builder} instance and calling
 * {@link com.pelvatix.mammoth.HttpTransport.Builder#build()}.
 * Doing so yields a dynamically configured client.
 */
final class HttpTransport implements HttpClient, Closeable {
    /**
     * Default connection and socket timeout, in milliseconds.
     */
    private static final Integer DEFAULT_MILLIS_TIMEOUT = 10000;
    /**
     * Default socket buffer size, in bytes.
     */
    private static final Integer SO_BUFF_SZ = 8192;
    /**
     * Wrapped HttpClient instance; either <code>android.net.http.AndroidHttpClient</code> or
     * <code>org.apache.http.impl.client.DefaultHttpClient</code>.
     */
    private HttpClient client;
    /**
     * Builder used to configure the wrapped client.
     */
    private Builder state;
    /**
     * Request interceptors keyed by their runtime class, so at most one instance per class is
     * kept. The execute overloads read this map only when the client is AndroidHttpClient, because
     * the add methods register natively only on DefaultHttpClient.
     */
    private ConcurrentHashMap<Class<? extends HttpRequestInterceptor>, HttpRequestInterceptor> reqInterceptors =
            new ConcurrentHashMap<Class<? extends HttpRequestInterceptor>, HttpRequestInterceptor>();
    /**
     * Response interceptors, with the same keying and the same rule about when execute reads them
     * as the request map above.
     */
    private ConcurrentHashMap<Class<? extends HttpResponseInterceptor>, HttpResponseInterceptor> resInterceptors =
            new ConcurrentHashMap<Class<? extends HttpResponseInterceptor>, HttpResponseInterceptor>();

    /**
     * Private constructor. Initialize the transport.
     *
     * @param b configuration for the transport
     */
    private HttpTransport(Builder b) {
        // The builder is kept by reference rather than copied. Setter calls made on it later
        // change what getBuilder reports, but not the client, whose parameters are fixed below at
        // construction.
        state = b;

        // The reuse flag picks the implementation: true gives AndroidHttpClient, and false, the
        // builder default, gives DefaultHttpClient. state must be assigned first because both
        // factory methods read it.
        if (state.reuseConnection) {
            client = newAndroidClient();
        } else {
            client = newDefaultClient();
        }
    }

    /**
     * Utility method that provides the caller with the inner
     * HTTP transport builder. Exposed for convenience; you should <strong>NOT</strong>
     * use this for anything other than inspection.
     *
     * @return the config.
     * @see {@link #newInstance()}
     * @see {@link #newAndroidClient()}
     * @see {@link #newDefaultClient()}
     */
    Builder getBuilder() {
        // Returns the same builder instance that was passed to the constructor, including any
        // changes made to it after build.
        return state;
    }

    /**
     * Alternative implementation, based on <code>AndroidHttpClient</code>.
     *
     * @return Apache HttpClient instance.
     */
    private HttpClient newAndroidClient() {
        // The user agent comes from HttpInterceptionManager; every setting below is then written
        // into this client's own parameter set.
        HttpClient androidClient = AndroidHttpClient.newInstance(HttpInterceptionManager.getDefaultUserAgent());
        // do NOT check pooled connections for staleness
        HttpConnectionParams.setStaleCheckingEnabled(androidClient.getParams(), false);
        // Connect and read timeouts share one value, 10000 ms unless the builder was given
        // another.
        HttpConnectionParams.setConnectionTimeout(androidClient.getParams(), state.timeoutInMillis);
        HttpConnectionParams.setSoTimeout(androidClient.getParams(), state.timeoutInMillis);
        // Set the default socket buffer size
        HttpConnectionParams.setSocketBufferSize(androidClient.getParams(), state.socketBufferSize);
        // With redirects off, a 3xx response reaches the caller as is, and doGet then rejects it
        // as a non-200 status.
        HttpClientParams.setRedirecting(androidClient.getParams(), false);
        // disable following redirects
        return androidClient;
    }

    /**
     * Default implementation.
     *
     * @return Apache HttpClient instance.
     * @see {@link com.pelvatix.mammoth.HttpTransport.Builder#reuse(boolean)}
     */
    private HttpClient newDefaultClient() {
        // A fresh parameter set receives the same four settings as newAndroidClient, so both
        // implementations behave alike apart from the interceptor handling.
        HttpParams params = new BasicHttpParams();
        // do NOT check pooled connections for staleness
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, state.timeoutInMillis);
        HttpConnectionParams.setSoTimeout(params, state.timeoutInMillis);
        // Set the default socket buffer size
        HttpConnectionParams.setSocketBufferSize(params, state.socketBufferSize);
        HttpClientParams.setRedirecting(params, false);
        // disable following redirects
        return new DefaultHttpClient(params);
    }

    /**
     * Close the transport, shutting down the underlying client's
     * connection manager.
     *
     * @throws IOException If an error occurs in closing resources.
     */
    @Override
    public void close() throws IOException {
        // The constructor always assigns client, so in practice only the connection manager check
        // can skip work. Shutting down the manager releases its connections; AndroidHttpClient
        // additionally gets its own close.
        if (client != null) {
            if (client.getConnectionManager() != null) {
                client.getConnectionManager().shutdown();
            }
            if (client instanceof AndroidHttpClient) {
                AndroidHttpClient ahc = (AndroidHttpClient) client;
                ahc.close();
            }
        }
        // The maps are emptied after the client is shut down, and nothing in close creates a new
        // client.
        reqInterceptors.clear();
        resInterceptors.clear();
    }

    /**
     * Utility method that provides a method to add an HttpRequest interceptor.
     *
     * @param value Interceptor to add.
     */
    public void addRequestInterceptor(HttpRequestInterceptor value) {
        // On DefaultHttpClient the interceptor is registered natively and also recorded in the
        // map. The map is replayed only for AndroidHttpClient, so each interceptor runs once per
        // call with either client.
        if (client instanceof DefaultHttpClient) {
            ((DefaultHttpClient) client).addRequestInterceptor(value);
        }
        // putIfAbsent keeps only the first interceptor of a given class; a later one of the same
        // class is not recorded in the map.
        reqInterceptors.putIfAbsent(value.getClass(), value);
    }

    /**
     * Utility method that provides a method to add an HttpResponse interceptor.
     *
     * @param value Interceptor to add.
     */
    public void addResponseInterceptor(HttpResponseInterceptor value) {
        // Mirrors addRequestInterceptor: a native registration on DefaultHttpClient plus a map
        // entry keyed by class, where the first of a class wins.
        if (client instanceof DefaultHttpClient) {
            ((DefaultHttpClient) client).addResponseInterceptor(value);
        }
        resInterceptors.putIfAbsent(value.getClass(), value);
    }

    /**
     * Remove all interceptors
     */
    public void clearInterceptors() {
        // Clears the native lists on DefaultHttpClient as well as both maps, so neither
        // implementation runs the removed interceptors afterwards.
        if (client instanceof DefaultHttpClient) {
            ((DefaultHttpClient) client).clearRequestInterceptors();
            ((DefaultHttpClient) client).clearResponseInterceptors();
        }
        resInterceptors.clear();
        reqInterceptors.clear();
    }

    /**
     * Remove all request interceptors
     */
    public void clearRequestInterceptors() {
        // Same as clearInterceptors, limited to the request side.
        if (client instanceof DefaultHttpClient) {
            ((DefaultHttpClient) client).clearRequestInterceptors();
        }
        reqInterceptors.clear();
    }

    /**
     * Remove all response interceptors
     */
    public void clearResponseInterceptors() {
        // Same as clearInterceptors, limited to the response side.
        if (client instanceof DefaultHttpClient) {
            ((DefaultHttpClient) client).clearResponseInterceptors();
        }
        resInterceptors.clear();
    }

    /**
     * For AndroidHttpClient, request interceptors modify the request before it is sent and
     * response interceptors see the response afterwards. Each plugin gets its own new
     * BasicHttpContext because no context is supplied, so attributes do not pass from request
     * interceptors to response interceptors.
     */
    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException,
            ClientProtocolException {
        HttpResponse response;
        if (client instanceof AndroidHttpClient) {
            // If an interceptor throws, apply rethrows it as IllegalArgumentException before
            // client.execute runs, so the request is never sent.
            new RequestPlugin(request, null).apply(reqInterceptors);
            response = client.execute(request);
            new ResponsePlugin(response, null).apply(resInterceptors);
        } else {
            // DefaultHttpClient runs its natively registered interceptors inside its own execute.
            response = client.execute(request);
        }
        return response;
    }

    /**
     * The caller's context goes to both plugins, so request and response interceptors can share
     * attributes through it.
     */
    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        HttpResponse response;
        if (client instanceof AndroidHttpClient) {
            new RequestPlugin(request, context).apply(reqInterceptors);
            response = client.execute(request);
            new ResponsePlugin(response, context).apply(resInterceptors);
        } else {
            response = client.execute(request, context);
        }
        return response;
    }

    /**
     * Targets an explicit host. Apart from that it follows the same order as the single-argument
     * overload, with a separate empty context for each plugin.
     */
    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request)
            throws IOException, ClientProtocolException {
        HttpResponse response;
        if (client instanceof AndroidHttpClient) {
            new RequestPlugin(request, null).apply(reqInterceptors);
            response = client.execute(target, request);
            new ResponsePlugin(response, null).apply(resInterceptors);
        } else {
            response = client.execute(target, request);
        }
        return response;
    }

    /**
     * For AndroidHttpClient the handler is called here, after the response interceptors, so it
     * sees any headers or entity changes they made.
     */
    @Override
    public <T> T execute(HttpUriRequest request,
                         ResponseHandler<? extends T> handler) throws IOException,
            ClientProtocolException {
        T response;
        if (client instanceof AndroidHttpClient) {
            new RequestPlugin(request, null).apply(reqInterceptors);
            HttpResponse res = client.execute(request);
            new ResponsePlugin(res, null).apply(resInterceptors);
            response = handler.handleResponse(res);
            consumeEntity(res);
        } else {
            response = client.execute(request, handler);
        }
        return response;
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request,
                                HttpContext context) throws IOException, ClientProtocolException {
        HttpResponse response;
        if (client instanceof AndroidHttpClient) {
            new RequestPlugin(request, context).apply(reqInterceptors);
            response = client.execute(target, request, context);
            new ResponsePlugin(response, context).apply(resInterceptors);
        } else {
            response = client.execute(target, request, context);
        }
        return response;
    }

    /**
     * Request interceptors receive a fresh context here, while response interceptors receive the
     * caller's context. The handler runs last, as in the other handler overloads.
     */
    public <T> T execute(HttpUriRequest request,
                         ResponseHandler<? extends T> handler, HttpContext context)
            throws IOException, ClientProtocolException {
        T response;
        if (client instanceof AndroidHttpClient) {
            new RequestPlugin(request, null).apply(reqInterceptors);
            HttpResponse res = client.execute(request);
            new ResponsePlugin(res, context).apply(resInterceptors);
            response = handler.handleResponse(res);
            consumeEntity(res);
        } else {
            response = client.execute(request, handler, context);
        }
        return response;
    }

    /**
     * Host-targeted handler variant: the interceptors run around the AndroidHttpClient call, and
     * then the handler converts the response.
     */
    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
                         ResponseHandler<? extends T> handler) throws IOException,
            ClientProtocolException {
        T response;
        if (client instanceof AndroidHttpClient) {
            new RequestPlugin(request, null).apply(reqInterceptors);
            HttpResponse res = client.execute(target, request);
            new ResponsePlugin(res, null).apply(resInterceptors);
            response = handler.handleResponse(res);
            consumeEntity(res);
        } else {
            response = client.execute(target, request, handler);
        }
        return response;
    }

    /**
     * Both plugins get a fresh context here, and the caller's context is passed only to the
     * AndroidHttpClient call.
     */
    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
                         ResponseHandler<? extends T> handler, HttpContext context)
            throws IOException, ClientProtocolException {
        T response;
        if (client instanceof AndroidHttpClient) {
            new RequestPlugin(request, null).apply(reqInterceptors);
            HttpResponse res = client.execute(target, request, context);
            new ResponsePlugin(res, null).apply(resInterceptors);
            response = handler.handleResponse(res);
            consumeEntity(res);
        } else {
            response = client.execute(target, request, handler, context);
        }
        return response;
    }

    private static void consumeEntity(HttpResponse res) throws IOException {
        if (res.getEntity() != null) {
            res.getEntity().consumeContent();
        }
    }

    /*
      * (non-Javadoc)
      *
      * @see org.apache.http.client.HttpClient#getConnectionManager()
      */
    @Override
    public ClientConnectionManager getConnectionManager() {
        // Delegates to the wrapped client; close shuts down this same manager.
        return client.getConnectionManager();
    }

    /*
      * (non-Javadoc)
      *
      * @see org.apache.http.client.HttpClient#getParams()
      */
    @Override
    public HttpParams getParams() {
        // Returns the wrapped client's live parameter set, so changes made through it affect later
        // requests.
        return client.getParams();
    }

    /**
     * Builder class; use a call chain to specify the HTTP client's
     * configuration state, e.g.
     * <p/>
     * <pre>
     * HttpTransport transport = new HttpTransport.Builder().timeout(1, TimeUnit.MINUTES)
     *                                                         .socketBuffer(8192)
     *                                                         .deviceAware(true)
     *                                                         .reuse(false)
     *
     *         .build();
     * </pre>
     * <p/>
     * This allows for the dynamic configuration of the underlying client state.
     */
    public final static class Builder {
        /**
         * Connection and socket timeout, in milliseconds.
         */
        private Integer timeoutInMillis = DEFAULT_MILLIS_TIMEOUT;
        /**
         * Socket buffer size, in bytes.
         */
        private Integer socketBufferSize = SO_BUFF_SZ;
        /**
         * Set to <code>TRUE</code> to include device-aware header values.
         */
        private Boolean injectCpniHeaders = true;
        /**
         * Set to <code>TRUE</code> to use Android's
         * <code>AndroidHttpClient</code> implementation.
         *
         * @see {@link #newInstance()}
         * @see {@link android.net.http.AndroidHttpClient}
         */
        private Boolean reuseConnection = false;

        /**
         * Utility method used to examine the set timeout value, within the
         * context of the builder sequence.
         *
         * @return <code>Integer</code>, the timeout threshold in milliseconds.
         */
        Integer getTimeout() {
            return this.timeoutInMillis;
        }

        /**
         * Utility method used to examine whether device-aware header values
         * will be injected by the transport handler.
         *
         * @return <code>Boolean</code>, the <code>TRUE</code> if sending
         * device-aware header values is enabled.
         */
        Boolean getCpniHeaders() {
            return this.injectCpniHeaders;
        }

        /**
         * Utility method used to examine whether connection reuse is enabled.
         *
         * @return <code>Boolean</code>, the <code>TRUE</code> if
         * connection reuse is enabled.
         * @see {@link HttpTransport.Builder#reuse(boolean)}
         */
        Boolean shouldReuseConnection() {
            return this.reuseConnection;
        }

        /**
         * Utility method used to fetch the set socket buffer size, within the
         * context of the builder sequence.
         *
         * @return <code>Integer</code>, the socket buffer size in bytes.
         */
        Integer getSocketBufferSize() {
            return this.socketBufferSize;
        }

        /**
         * Request timeout and {@link TimeUnit}; this sets the connection and
         * socket timeouts, converted to milliseconds.
         *
         * @param lengthOfTime Period of time that the client's HTTP request will wait.
         * @param unit         {@link TimeUnit} granularity; used to scale the quantity
         * @return <code>Builder</code> self-reference.
         */
        public Builder timeout(int lengthOfTime, TimeUnit unit) {
            // Values below 1 are rejected before conversion. For example, timeout(1,
            // TimeUnit.MINUTES) stores 60000. convert truncates and the long is cast to int, so
            // 500 MICROSECONDS stores 1.
            final String msg = "Timeout must be greater than 0.";
            if (lengthOfTime < 1) {
                throw new IllegalArgumentException(msg);
            }
            this.timeoutInMillis = (int) Math.max(1, TimeUnit.MILLISECONDS.convert(lengthOfTime, unit));
            return this;
        }

        /**
         * Sets the socket buffer size.
         *
         * @param bufferSize Buffer size (in bytes)
         * @return <code>Builder</code> self-reference.
         */
        public Builder socketBuffer(int bufferSize) {
            final String msg = "Socket buffer must be greater than 0.";
            // Rejects zero and negative sizes. An accepted size is passed unchanged to
            // setSocketBufferSize when the client is built.
            if (bufferSize < 1) {
                throw new IllegalArgumentException(msg);
            }
            this.socketBufferSize = bufferSize;
            return this;
        }

        /**
         * Set to <code>TRUE</code> to have the transport send device-aware
         * request headers. Enabled by default.
         *
         * @param value
         * @return <code>Builder</code> self-reference.
         */
        public Builder deviceAware(boolean value) {
            // Only recorded on the builder; inside this class it is read back through
            // getCpniHeaders.
            this.injectCpniHeaders = value;
            return this;
        }

        /**
         * Causes the transport to use <code>AndroidHttpClient</code>
         * instead of <code>DefaultHttpClient</code>.
         *
         * @param value
         * @return <code>Builder</code> self-reference.
         * @see {@link #newInstance()}
         * @see {@link android.net.http.AndroidHttpClient}
         */
        public Builder reuse(boolean value) {
            // Has an effect only if set before build, because the constructor picks the client
            // implementation once.
            this.reuseConnection = value;
            return this;
        }

        /**
         * Invoked at the end of a Builder chain. Bootstraps a client
         * with the currently configured state.
         *
         * @return <code>HttpTransport</code> instance.
         */
        public HttpTransport build() throws HttpInitializationException {
            // The client is created from this builder's current values, and the transport is then
            // handed to HttpInterceptionManager.inject, whose HttpInitializationException
            // propagates out of build.
            HttpTransport result = new HttpTransport(this);
            // inject the default interceptors
            try {
                HttpInterceptionManager.inject(result);
            } catch (HttpInitializationException e) {
                try {
                    result.close();
                } catch (IOException ignored) {
                }
                throw e;
            }

            return result;
        }
    }

    /**
     * Helper class for invoking <code>HttpRequest</code> interceptors.
     */
    private static class RequestPlugin implements Function<ConcurrentHashMap<Class<? extends HttpRequestInterceptor>, HttpRequestInterceptor>, Void> {
        /**
         * The request that every interceptor in the map receives, in turn, within one apply call.
         */
        private final HttpRequest request;
        private final HttpContext context;

        public RequestPlugin(HttpRequest req, HttpContext context) {
            request = req;
            // A null context is replaced with an empty BasicHttpContext, so interceptors never
            // receive null.
            this.context = context == null ? new BasicHttpContext() : context;
        }

        @Override
        public Void apply(ConcurrentHashMap<Class<? extends HttpRequestInterceptor>, HttpRequestInterceptor> value) {
            // ConcurrentHashMap iterates in its own internal order, not insertion order, so
            // interceptors must not depend on running in the order they were added.
            for (HttpRequestInterceptor hri : value.values()) {
                try {
                    hri.process(request, context);
                } catch (Exception e) {
                    // Any exception, including IOException or HttpException from process, becomes
                    // an unchecked IllegalArgumentException, and the remaining interceptors are
                    // skipped.
                    throw new IllegalArgumentException(e);
                }
            }
            return null;
        }

    }

    /**
     * Helper class for invoking <code>HttpResponse</code> interceptors.
     */
    private static class ResponsePlugin implements Function<ConcurrentHashMap<Class<? extends HttpResponseInterceptor>, HttpResponseInterceptor>, Void> {
        private final HttpResponse response;
        private final HttpContext context;

        public ResponsePlugin(HttpResponse resp, HttpContext context) {
            response = resp;
            // As in RequestPlugin, a missing context becomes a new empty one.
            this.context = context == null ? new BasicHttpContext() : context;
        }

        @Override
        public Void apply(ConcurrentHashMap<Class<? extends HttpResponseInterceptor>, HttpResponseInterceptor> value) {
            // Same loop as RequestPlugin, over response interceptors in the map's internal order.
            for (HttpResponseInterceptor hri : value.values()) {
                try {
                    hri.process(response, context);
                } catch (Exception e) {
                    // The unchecked wrap escapes from execute after the response has already been
                    // received.
                    throw new IllegalArgumentException(e);
                }
            }
            return null;
        }

    }

    /**
     * One-shot GET API; returns the response payload.
     *
     * @param endpoint Where to perform the HTTP GET against.
     * @return <code>InputStream</code>
     * @throws java.net.MalformedURLException If the URL is invalid.
     * @throws java.io.IOException If an unexpected I/O error occurs.
     */
    public static InputStream doGet(String endpoint) throws MalformedURLException, IOException {
        // Uses the default transport: DefaultHttpClient with 10000 ms timeouts and redirects off.
        HttpTransport transport = HttpTransport.newInstance();
        InputStream result;
        try {
            HttpGet hg = new HttpGet(endpoint);
            HttpResponse resp = transport.execute(hg);
            int status = resp.getStatusLine().getStatusCode();
            // Any status other than 200 raises IOException, including 204 and redirects, with the
            // code included in the message.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Server offered no data. Status of response is " + status);
            }
            result = new ByteArrayInputStream(EntityUtils.toByteArray(resp.getEntity()));
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // The transport is closed whether the request succeeded or failed.
            transport.close();
        }
        return result;
    }

    /**
     * One-shot GET API; returns the response payload.
     *
     * @param endpoint Where to perform the HTTP GET against.
     * @param builder  Custom/dynamic builder configuration.
     * @return <code>InputStream</code>
     * @throws java.net.MalformedURLException If the URL is invalid.
     * @throws java.io.IOException If an unexpected I/O error occurs.
     */
    public static InputStream doGet(String endpoint, Builder builder) throws MalformedURLException, IOException {
        // Declared as null outside the try so the finally block can reach whatever build returned.
        HttpTransport transport = null;
        InputStream result;
        try {
            // The caller's builder decides the client implementation and the timeouts for this
            // single request.
            transport = builder.build();
            HttpGet hg = new HttpGet(endpoint);
            HttpResponse resp = transport.execute(hg);
            int status = resp.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Server offered no data. Status of response is " + status);
            }
            result = new ByteArrayInputStream(EntityUtils.toByteArray(resp.getEntity()));
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (HttpInitializationException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (transport != null) {
                transport.close();
            }
        }
        return result;
    }

    /**
     * Default factory method, provides a sensible set of defaults.
     *
     * @return <code>HttpTransport</code> instance.
     */
    public static HttpTransport newInstance() {
        try {
            // Default builder values: 10000 ms timeout, 8192-byte buffer, DefaultHttpClient.
            return new Builder().build();
        } catch (HttpInitializationException e) {
            // The checked HttpInitializationException is turned into a RuntimeException, so
            // callers of newInstance need no try block.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
