package com.pelvatix.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Loads each image URL with a plain HTTP GET on a new client, shut down once the body is read, and
 * returns the buffered body for BitmapManager.
 */
public class HttpBitmapLoader implements BitmapLoader {
	@Override
	public InputStream load(String url) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
