/*
 * Holds the downloaded in-app search data: item rows, each tied to a keyword, and synonym rows
 * that map free text to those keywords. hasExpired delegates to the base-class check for this
 * response type. Items become launch intents when a user taps them.
 */
package com.pelvatix.support.search.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.incubate.model.BaseMobileServiceResponse;
import com.pelvatix.support.model.SupportItem;
import com.pelvatix.thebe.util.WebViewUtil;

import java.util.List;

public class SearchAppResponse extends BaseMobileServiceResponse{
	public AppSearchResponse inAppSearch;
	
	public static boolean hasExpired() {
		return hasExpired(SearchAppResponse.class);
	}
	
	public static class AppSearchResponse extends Model{

		public List<AppSearchResulItem> result;
		public List<AppSearchSynonym> synonyms;
	}

	public static class AppSearchResulItem extends SupportItem{
		
		public String keyword;
		public String title;
		public String action;
		public String httpUrl;

		/**
		 * Filled from the search query's match count rather than from stored data; marked
		 * transient.
		 */
		@Column(isTransient = true, name = "countHit")
		public transient int countHit;
		
		@Override
		public final PendingIntent getPendingIntent(Context context)
		{
			PendingIntent result = null;
			// A null type yields null. A type of HTTP, in any letter case, opens httpUrl in the
			// web activity. Any other type launches the action URI through getIntentForUri.
			if (this.type != null)
			{
				if (this.type.equalsIgnoreCase("HTTP"))
				{
					Intent intent = WebViewUtil.getIntentForWebActivity(httpUrl, name);
					result = PendingIntent.getActivity(context, 0, intent,
							PendingIntent.FLAG_ONE_SHOT);
				} else
					result = getIntentForUri(context, action);
			}
			return result;
		}
	}
	
	public static class AppSearchSynonym extends Model {
		public String keyword;
		public String synonym;
	}
}
