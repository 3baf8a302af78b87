/*
 * Runs a full server search for the term in the task URI and sends the parsed response to
 * listeners. The term goes out as the Ntt parameter with a fixed page size of 30 as Nrpp. The JSON
 * reply is parsed by SearchParser, and when the server reports an adjusted term, that term
 * replaces searchString. One AndroidHttpClient is shared by every instance of this unit and is
 * created lazily on first use.
 */
package com.pelvatix.support.search.jibe;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pelvatix.incubate.jibe.NetworkUnit;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.support.search.SearchConfig;
import com.pelvatix.support.search.SearchParser;
import com.pelvatix.support.search.model.SearchResponse;
import com.pelvatix.thebe.ThebeApplication;
import com.pelvatix.thebe.config.AppConfig;

import org.apache.http.client.HttpClient;

public class SearchResultsUnit extends NetworkUnit {
	
	private static final String RESULTS_PER_PAGE = "30";
	static AndroidHttpClient httpClient = null;
	
	@Override
	public void doWork(Context context, Uri contextUri, Bundle extras) throws Exception
	{
		String searchTerm = contextUri.getQueryParameter("term");
		Uri suri = Uri.parse(SearchConfig.SEARCH_URL);
		// appendQueryParameter encodes the value, so spaces and symbols in the typed term are
		// escaped in the URL.
		suri = suri.buildUpon().appendQueryParameter("Ntt", searchTerm).appendQueryParameter("Nrpp", RESULTS_PER_PAGE).build();
		if (AppConfig.DEBUG)
			Log.d("SEARCH", "Search request started for: " + searchTerm + ", url: " + suri.toString());
        JsonObject joSuggest = get(suri.toString(), JsonObject.class);
        SearchResponse s =  new SearchParser().deserialize(joSuggest);
        if (s != null) {
        	s.searchString = searchTerm;
        	// searchString starts as the requested term and is replaced only by a non-empty
        	// adjustedString.
        	if (s.adjustedString != null && s.adjustedString.length() > 0) {
        		s.searchString = s.adjustedString;
        	}
        }
        TaskManager.sendProgress(contextUri, extras, s);
        if (AppConfig.DEBUG && s != null)
			Log.d("SEARCH", "Search completed " + "requested_for: " + searchTerm + ", " + 
					"serversearched_for: " + s.searchString + ", " + "adjusted: " + s.adjustedString + ", " + 
					"returned: " + s.searchRecords.size() + ", " + "server_result_count: " + s.totalCount +
					", " + "startIndex: " + s.startIndex); 
	}
	
	@Override
    protected HttpClient getHttpClient(){
        // The null check is repeated under the class lock, so concurrent first calls still create
        // only one client.
        if(httpClient == null){
            synchronized(SearchResultsUnit.class){
                if(httpClient == null){
                	httpClient = AndroidHttpClient.newInstance("vz-android-app", ThebeApplication.getContext());
                }
            }
        }
        return httpClient;
    }

	@Override
	public Object getSynchronizer(Context context, Uri contextUri,
			Bundle extras) {
		// Returns a new object on each call, so no two calls ever hand back the same synchronizer.
		return new Object();
	}
}
