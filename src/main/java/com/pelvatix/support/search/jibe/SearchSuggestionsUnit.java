/*
 * Fetches server-side completions for a partial search term and sends them to listeners. A
 * trailing asterisk is added unless the term already has one, so "phon" is requested as "phon*".
 * The reply is parsed by SearchSuggestionsParser and tagged with the untouched partial term, so a
 * receiver can match the suggestions to the text they were requested for.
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
import com.pelvatix.support.search.SearchSuggestionsParser;
import com.pelvatix.support.search.model.SearchSuggestions;
import com.pelvatix.thebe.ThebeApplication;
import com.pelvatix.thebe.config.AppConfig;

import org.apache.http.client.HttpClient;

public class SearchSuggestionsUnit extends NetworkUnit {
	
	static AndroidHttpClient httpClient = null;
	
	@Override
	public void doWork(Context context, Uri contextUri, Bundle extras) throws Exception
	{
		String partialTerm = contextUri.getQueryParameter("term");
		Uri suri = Uri.parse(SearchConfig.SUGGESTION_URL);
		String searchTerm = partialTerm;
		if (!searchTerm.endsWith("*"))
			searchTerm += "*";
		suri = suri.buildUpon().appendQueryParameter("Ntt", searchTerm).build();
		if (AppConfig.DEBUG)
			Log.d("SEARCH", "Suggestion request started for: " + partialTerm + ", url: " + suri.toString());
        JsonObject joSuggest = get(suri.toString(), JsonObject.class);
        SearchSuggestions sug =  new SearchSuggestionsParser().deserialize(joSuggest);
        // Stores the term without the added asterisk.
        sug.suggestionsFor = partialTerm;
        if (AppConfig.DEBUG)
			Log.d("SEARCH", "Suggestion completed for: " + partialTerm + ", found_suggestions: " + sug.totalCount); 
		TaskManager.sendProgress(contextUri, extras, sug);
	}
	
	@Override
    protected HttpClient getHttpClient(){
        if(httpClient == null){
            // This static client is separate from the one in SearchResultsUnit; each unit class
            // lazily creates its own single instance under its own class lock.
            synchronized(SearchSuggestionsUnit.class){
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
		// Returns a new object on each call, so no two calls share a synchronizer.
		return new Object();
	}
}
