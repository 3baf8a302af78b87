package com.pelvatix.mammoth;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Responsible to creating new Apache {@link DefaultHttpClient} instances ready
 * to be used by clients that make the actual calls to host
 */
public final class HttpClientFactory {
    /**
     * Default timeout for each request sent
     */
    private static final int DEFAULT_TIMEOUT_SECONDS=30;

    /**
     * Returns a new {@link DefaultHttpClient} that's ready to be used,
     * with the default timeout.
     * <p/>
     * The user agent and server metrics request interceptors are attached
     * (see {@link HttpInterceptionManager}).
     *
     * @return
     *  A new {@linkplain DefaultHttpClient} instance ready to be used
     */
    public static DefaultHttpClient newInstance() {
	return newInstance(DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Returns a new {@link DefaultHttpClient} that's ready to be used.
     * <p/>
     * The user agent and server metrics request interceptors are attached
     * (see {@link HttpInterceptionManager}).
     *
     * @param timeoutSecs
     * 	The number of seconds each request is allowed to run before 
     *  its marked as timed out. This value governs how long each
     *  request send waits for responses, as well as the socket
     *  connections itself  
     *  
     * @return
     *  A new {@linkplain DefaultHttpClient} instance ready to be used
     */
    public static DefaultHttpClient newInstance(int timeoutSecs) {
        HttpParams params = new BasicHttpParams();
		
        // Stale checking is off, so a pooled connection the server closed shows up as an error on
        // the next request rather than being checked first.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // The one value in seconds sets both the connect and the read timeout; the default 30
        // gives 30000 ms each.
        HttpConnectionParams.setConnectionTimeout(params, timeoutSecs * 1000);
        HttpConnectionParams.setSoTimeout(params, timeoutSecs * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // Redirects are not followed, so a 3xx comes back to doGet and fails its 200 check.
        HttpClientParams.setRedirecting(params, false);
		
        DefaultHttpClient client = new DefaultHttpClient(params);
	
        try {
            // Interceptor setup fails unless AppProfile and AppSession are configured; that
            // becomes an unchecked error here, so no client is ever returned without headers.
            HttpInterceptionManager.inject(client);
        }
        catch(HttpInitializationException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
		
        return client;
    }

    /**
     * Convenience method for simple HTTP GET server access
     * <p>
     * 
     * @param uri
     * 	The URI to query from host server
     * 
     * @return
     *  Returns the {@link InputStream} to the server. 
     *  Release this resource by calling {@link InputStream#close()}.
     * 
     * @throws MalformedURLException
     * If {@code uri} does not represent a valid URI.
     * 
     * @throws IOException
     * 	Thrown when problems occur during communication, typically 
     * 	request timeouts and socket disconnects, or when the response status isn't 200
     */
    public static final InputStream doGet(final String uri) throws MalformedURLException, IOException {
	return doGet(uri, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Convenience method for simple HTTP GET server access
     * <p>
     * 
     * @param uri
     * 	The URI to query from host server
     * 
     * @param timeout
     * 	The number of seconds before the connection and the read time out
     * 
     * @return
     *  Returns the {@link InputStream} to the server. 
     *  Release this resource by calling {@link InputStream#close()}.
     * 
     * @throws MalformedURLException
     * If {@code uri} does not represent a valid URI.
     * 
     * @throws IOException
     * 	Thrown when problems occur during communication, typically 
     * 	request timeouts and socket disconnects, or when the response status isn't 200
     */
    public static final InputStream doGet(final String uri, int timeout) throws MalformedURLException, IOException {
	try {
	    DefaultHttpClient defaultHttpClient = newInstance(timeout);

	    HttpGet hg = new HttpGet(uri);
            HttpResponse resp = defaultHttpClient.execute(hg);
	    int status = resp.getStatusLine().getStatusCode();
	
	    // Any status other than 200 fails, including other 2xx codes.
	    if (status != HttpStatus.SC_OK) {
	        defaultHttpClient.getConnectionManager().shutdown();
	        throw new IOException("Server offered no data. Status of response is " + status);
	    }

	    // The stream belongs to the caller and must be closed; the client behind it is not shut
	    // down here.
	    return resp.getEntity().getContent();
	}
        catch (ClientProtocolException e) {
            e.printStackTrace();
            // Protocol errors are rethrown as they are, an IOException, so callers catching
            // IOException see them.
            throw e;
        }
    }

}
