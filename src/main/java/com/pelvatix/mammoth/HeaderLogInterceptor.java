/*
 * Logs all headers of each outgoing request as one info entry under the "HttpClientFactory" tag,
 * with one "name = value" line per header.
 */
package com.pelvatix.mammoth;

import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class HeaderLogInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
	Header[] headers = request.getAllHeaders();
	String format = "%s = %s\n";
		
	// A request with no headers logs an empty message.
	String log = "";
		
	for(Header h : headers) {
	    log = log + String.format(format, h.getName(), h.getValue());
	}
		
	Log.i("HttpClientFactory", log);
    }
	
}
