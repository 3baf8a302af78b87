package com.pelvatix.bitly.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.pelvatix.util.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BitlyService {

	public static final String ARG_BITLY_LONG_URL = "longUrl";
	public static final String ARG_BITLY_SHORT_URL = "shortUrl";

    /**
     * Loaded once, when the class initialises; every request after that uses the same values.
     */
    private static Config config = ConfigManager.load(Config.class);

    /**
     * Returns a shortened URL from Bitly for the queried URL.
     * It is the caller's responsibility to ensure that IO operations happen off of the main thread.
     * 
     * @param longUrl
     * @return shortened URL read from the bitly response.
     * @throws JsonIOException
     * @throws JsonSyntaxException
     * @throws UnsupportedEncodingException
     * @throws IllegalStateException
     * @throws IOException
     */
    public static String getShortUrl(String longUrl) throws JsonIOException, JsonSyntaxException, UnsupportedEncodingException, IllegalStateException, IOException {
    	final InputStream iStream = performBitlyRequest(longUrl);
    	try {
    		return getShortUrlFromResponse(longUrl, iStream);
    	} finally {
    		iStream.close();
    	}
    }
	
    
    //Makes a request to the bitly service and returns the response as a stream.
	private static InputStream performBitlyRequest(String longUrl) throws IllegalStateException, IOException {
		HttpClient httpClient = new DefaultHttpClient();
		// shortenUrl is a format string whose first %s takes the access token and second the long
		// URL, which is inserted as is, without encoding.
		String url = String.format(config.shortenUrl, config.accessToken, longUrl);
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			
			// The body is buffered and returned as a stream, whatever the HTTP status, and the caller
			// is responsible for closing it.
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	

	// Reads the short URL from the "url" member of the response's "data" object.
	private static String getShortUrlFromResponse(final String longUrl, final InputStream iStream) throws JsonIOException, JsonSyntaxException, UnsupportedEncodingException {
		JsonParser jsonParser = new JsonParser();
		// The body is decoded as UTF-8.
		JsonElement element = jsonParser.parse(new JsonReader(new InputStreamReader(iStream, "UTF-8")));

		JsonObject object = element.getAsJsonObject();

		JsonObject dataObject = object.getAsJsonObject("data");
		JsonElement shortElement = dataObject.get("url");
		return shortElement.getAsString();
	}
	
}
