/*
 * Shows tweet search results for a query passed in the fragment arguments. init decodes the query
 * and reads the result count, and only then calls super.init. The query acts as the loader's
 * filter, as the screen title and as the cache key. The request URI carries both the query and the
 * count.
 */
package com.pelvatix.twitter.ui;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.jibe.GetTwitterSearchUnit;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.loader.StatusListLoader;
import com.pelvatix.twitter.model.SearchTwitterStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SearchListFragment extends StatusListFragment {
	private String searchQuery;
	private int resultCount;
	
	@Override
	protected void init() {
		if (getArguments() != null) {
			searchQuery = decodeQuery(getArguments().getString("SEARCH_QUERY"));
		}
		String ctValue = getArguments() != null ? getArguments().getString("SEARCH_RESULT_COUNT_KEY") : null;
		// A missing, empty or literal "null" count falls back to 100. Otherwise the text is
		// parsed, so "25" gives 25, and non-numeric text throws NumberFormatException.
		resultCount = (TextUtils.isEmpty(ctValue) || ctValue.equals("null")) ? TwitterConstants.DEFAULT_SEARCH_RESULT_COUNT : Integer.parseInt(ctValue);
		super.init();
	}
	
	/**
	 * Form-decodes the query as UTF-8, so "cats%20%26+dogs" becomes "cats & dogs". If the charset
	 * were rejected, the raw query is returned unchanged.
	 */
	private static String decodeQuery(String query) {
		String value = query;
		try {
			value = URLDecoder.decode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	@Override
	protected int getLoaderId() {
		return SearchListFragment.class.hashCode();
	}
	
	@Override
	protected Uri getTaskUri() {
		return TwitterTaskContract.TASK_SEARCH_TWEETS;
	}

	@Override
	protected Loader<Cursor> getListLoader() {
		return new StatusListLoader(getActivity(), ContentProvider.createUri(SearchTwitterStatus.class), searchQuery, TwitterConstants.SEARACH_MODE);
	}

	@Override
	protected Uri getRequestTaskUri() {
		Uri.Builder reqBuilder = TwitterTaskContract.TASK_SEARCH_TWEETS.buildUpon();
		// Both values go into the request URI as query parameters, for example
		// searchKey=cats&searchResultCount=100, for the search task to read.
		reqBuilder.appendQueryParameter("searchKey", searchQuery);
		reqBuilder.appendQueryParameter("searchResultCount", String.valueOf(resultCount));
		return reqBuilder.build();
	}

	@Override
	protected String getTitle() {
		// The title is the query as already decoded in init.
		return searchQuery;
	}

	@Override
	protected String getLoadingMsg() {
		return "Loading Search Results...";
	}
	
	@Override
	protected Class<? extends TaskUnit> getCacheUnitClass() {
		return GetTwitterSearchUnit.class;
	}

	@Override
	protected String getCachKey() {
		return searchQuery;
	}
}
