package com.pelvatix.thebe.util;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * A factory for creating Http client.
 * 
 */
public class HttpClientFactory {

  /**
   * One instance serves as both request and response interceptor and keeps a single start time and
   * URI, so overlapping requests on one client overwrite each other's timing.
   */
  public static class LogInterceptor implements HttpResponseInterceptor,
      HttpRequestInterceptor {
    private long requestStart = 0;
    private String uri;

    @Override
    public void process(final HttpRequest pRequest, final HttpContext pContext)
        throws HttpException, IOException {
      this.requestStart = System.currentTimeMillis();
      this.uri = pRequest.getRequestLine().getUri();
    }

    @SuppressWarnings("nls")
    @Override
    public void process(final HttpResponse pResponse,
        final HttpContext pContext) throws HttpException, IOException {
      // Elapsed time is measured from the most recent request seen by this instance.
      final long time = System.currentTimeMillis() - this.requestStart;
      Log.d("com.pelvatix.jibe",
          String.format("%s ms - %s", time, this.uri));
    }
  }

  /**
   * Creates a new HTTP client configured with default 10 second timeout value.
   * 
   * @return A new HTTP client configured with default 10 second timeout value.
   */
  public static DefaultHttpClient newInstance() {
    return newInstance(10);
  }

  /**
   * Creates a new HTTP client configured with the specified timeout value
   * (seconds).
   * 
   * @param pSecondsTimeout
   *          The HTTP connection timeout (seconds).
   * @return A new HTTP client configured with the specified timeout value
   *         (seconds).
   */
  public static DefaultHttpClient newInstance(final int pSecondsTimeout) {
    final HttpParams lParams = new BasicHttpParams();
    // With stale checking off, a pooled connection the server has closed is not detected before it
    // is reused.
    HttpConnectionParams.setStaleCheckingEnabled(lParams, false);
    // The timeout is given in seconds and applies to both connecting and socket reads, e.g. 10
    // becomes 10000 ms each.
    HttpConnectionParams.setConnectionTimeout(lParams, pSecondsTimeout * 1000);
    HttpConnectionParams.setSoTimeout(lParams, pSecondsTimeout * 1000);
    HttpConnectionParams.setSocketBufferSize(lParams, 8192);
    // Redirects are not followed automatically.
    HttpClientParams.setRedirecting(lParams, false);
    // The same LogInterceptor is registered for both directions so the response can be paired with
    // the request's start time.
    final DefaultHttpClient lClient = new DefaultHttpClient(lParams);
    final LogInterceptor logger = new LogInterceptor();
    lClient.addRequestInterceptor(logger);
    lClient.addResponseInterceptor(logger);

    return lClient;
  }
}
