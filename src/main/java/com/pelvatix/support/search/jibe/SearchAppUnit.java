/*
 * Answers an in-app suggestion query from a local database of app items and synonyms, first
 * refreshing that database from the network when a reload is forced or the stored response has
 * expired. The refresh runs before the search, so data from a successful fetch is used by the same
 * query; if the fetch throws, doWork ends before any result is sent. Every query word of two or
 * more characters is matched against stored synonyms, and hits are grouped by item keyword. The
 * resulting list, or null, goes to TaskManager.sendProgress for registered listeners.
 */
package com.pelvatix.support.search.jibe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.incubate.jibe.ProtectedNetworkUnit;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.support.search.SearchConfig;
import com.pelvatix.support.search.model.SearchAppResponse;
import com.pelvatix.support.search.model.SearchAppResponse.AppSearchResulItem;
import com.pelvatix.support.search.model.SearchAppResponse.AppSearchSynonym;
import com.pelvatix.thebe.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SearchAppUnit extends ProtectedNetworkUnit{

	@Override
	public void doWork(Context context, Uri contextUri, Bundle extras) throws Exception
	{
		if (shouldForceLoad(contextUri) || SearchAppResponse.hasExpired())
		{
			fetchAppSearchData();
		}
		
		List<AppSearchResulItem> resultList = searchForItems(context, contextUri);
		TaskManager.sendProgress(contextUri, extras, resultList);
	}
	
	private List<AppSearchResulItem> searchForItems(Context context, Uri contextUri) {
		String q = contextUri.getQueryParameter("term");
		List<AppSearchResulItem> result = null;
		if (AppConfig.DEBUG)
			Log.d("SEARCH", "App suggestion search for : " + q);
		if (q != null && q.length() != 0) {
			if (AppConfig.DEBUG) {
				List<AppSearchResulItem> appSearchResultListTmp = new Select()
						.from(AppSearchResulItem.class).execute();
				Log.d("SEARCH", "App suggestion db AppSearchResulItem count : " + appSearchResultListTmp.size());
				List<AppSearchSynonym> appSearchSynonymListTmp = new Select()
				.from(AppSearchSynonym.class).execute();
				Log.d("SEARCH", "App suggestion db AppSearchResulItem count : " + appSearchSynonymListTmp.size());
				
			}
			// Splitting on single spaces leaves empty strings where spaces are doubled, and those
			// are skipped by the length check, as are one-letter words. For "a wifi  setup" only
			// "wifi" and "setup" contribute, giving "b.synonym like ? OR b.synonym like ?" with
			// arguments "%wifi%" and "%setup%".
			String[] queryWords = q.trim().split(" ");
			String whereClause = "";
			// Search words are bound as query arguments, never written into the SQL
			List<String> whereArgs = new ArrayList<String>();
			for(int i=0; i < queryWords.length; i++) {
				String queryWord = queryWords[i];
				if (queryWord.length() < 2) {
					continue;
				}
				if (whereClause.length() > 0) {
					whereClause += " OR ";
				}
				whereClause += "b.synonym like ?";
				whereArgs.add("%" + queryWord + "%");
			}
			// Returns null rather than an empty list when no word is long enough, the same result
			// as for a missing or empty term.
			if (whereClause.length() == 0)
				return null;
			// Joins items to their synonyms on keyword and groups by keyword, so each item appears
			// once and countHitw counts how many of its synonym rows matched any word. The
			// placeholders stay in the SQL and are filled from whereArgs in the same order.
			String query = new Select("a.*, Count(a.keyword) as countHitw").from(AppSearchResulItem.class).as("a").join(AppSearchSynonym.class).as("b").on("a.keyword = b.keyword").groupBy("a.keyword").where(whereClause).toSql();
			if (AppConfig.DEBUG)
				Log.d("SEARCH", "App suggestion search query : " + query);
			android.database.Cursor cursor = Cache.openDatabase().rawQuery(query, whereArgs.toArray(new String[whereArgs.size()]));
			result = new ArrayList<AppSearchResulItem> (5);
			if (AppConfig.DEBUG)
				Log.d("SEARCH", "App suggestion search for : " + q + ", found: " + cursor.getCount());
			AppSearchResulItem appSearchResulItem;
			int countHitIdx = cursor.getColumnIndex("countHitw");
			while (cursor.moveToNext()) {
				appSearchResulItem = new AppSearchResulItem();
				appSearchResulItem.loadFromCursor(cursor, false);
				// The match count comes from the aggregate alias, not from a stored column, so it
				// is read separately after the model fields are loaded.
				appSearchResulItem.countHit = cursor.getInt(countHitIdx);
				result.add(appSearchResulItem);
			}
			cursor.close();
		}
		return result;
	}
	
	private void fetchAppSearchData() throws Exception {
		SearchAppResponse response = get(SearchConfig.SEARCH_APP_URL,
				SearchAppResponse.class);
		// A zero refresh interval from the server is replaced by 60 before validation and saving.
		if (response.refreshInterval == 0)
				response.refreshInterval = 60;
		response.validate();
		// Rows are stored before deepNotify, so observers of SearchAppResponse are told only after
		// the new data is saved.
		response.truncateAndSave();
		deepNotify(SearchAppResponse.class);
	}
}
