/*
 * Creates an Apache DefaultHttpClient with FdvErrorInterceptor attached, so every response that
 * client receives passes through the error-header check.
 */
package com.pelvatix.fios.voice.http.utils;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A factory class for {@link DefaultHttpClient}
 *
 */
public class FdvHttpClientFactory {

	/**
	 * A factory method that returns an instance of {@link DefaultHttpClient}
	 * after adding the relevant response interceptor
	 *
	 * @return DefaultHttpClient.
	 */
	public static DefaultHttpClient create() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Each call builds a new client with its own interceptor, and no state is shared between
		// them.
		FdvErrorInterceptor errorInterceptor = new FdvErrorInterceptor();
		httpClient.addResponseInterceptor(errorInterceptor);
		return httpClient;
	}

}
