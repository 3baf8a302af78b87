/*
 * Logs every header of an outgoing HTTP request at info level under the HttpClientFactory tag. The
 * request is only read, never changed.
 */
package com.pelvatix.thebe.util;

import android.util.Log;

import com.pelvatix.util.collections.IterableArray;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * An {@link HttpRequestInterceptor} for debugging HTTP headers.
 * 
 */
public class HeaderCheckInterceptor implements HttpRequestInterceptor {

  @Override
  public void process(final HttpRequest pRequest, final HttpContext pContext)
      throws HttpException, IOException {
    final IterableArray<Header> hs = new IterableArray<Header>(
        pRequest.getAllHeaders());
    final StringBuilder sb = new StringBuilder();
    final String fmt = "%s = %s\n";
    for (final Header h : hs) {
      // Each header adds one "name = value" line ending in a newline, so the logged text ends with
      // a line break.
      sb.append(String.format(fmt, h.getName(), h.getValue()));
    }
    Log.i("HttpClientFactory", sb.toString());
  }
}
