/*
 * Background task unit that refreshes the stored trending-show table. doWork downloads the list
 * for the default set-top box's region, replaces every stored TrendingShow row, then notifies
 * observers of the TrendingShow content URI so cursor loaders watching it query again.
 * getTrendingShows builds the request from the configured trending_url template and hands the
 * response body to getTrendingShowsFromGson for parsing. shouldDoWork decides whether a run
 * happens, based on the time since the last run.
 */
package com.pelvatix.socialtv.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.remote.model.SetTopBox;
import com.pelvatix.socialtv.AppConfig;
import com.pelvatix.socialtv.gson.TrendingResponse;
import com.pelvatix.socialtv.model.TrendingShow;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class GetTrendingUnit extends BaseTaskUnit {
	private static String TAG = GetTrendingUnit.class.getSimpleName();
	private static AppConfig socialTVConfig = ConfigManager.load(AppConfig.class);
	/**
	 * Minimum gap between runs in milliseconds; 900000 ms is 15 minutes.
	 */
	public static final int CACHE_INTERVAL = 900000;

	@Override
	public void doWork(Context context, Uri taskUri, Bundle taskBundle)
			throws Exception {

		// The download runs before the delete, so a failing request throws before any stored rows
		// are removed.
		List<TrendingShow> tList = GetTrendingUnit.getTrendingShows(context,
				SetTopBox.getDefaultSetTopBox().regionId);
		new Delete().from(TrendingShow.class).execute();
		TrendingShow.saveTrendingShows(tList);
		context.getContentResolver().notifyChange(ContentProvider.createUri(TrendingShow.class, null),
				null);

	}

	public static List<TrendingShow> getTrendingShows(Context context, String regionId)
			throws JSONException, IOException {

		DefaultHttpClient client = BaseTaskUnit
				.getSsoProtectedHttpClient(context);

		// regionId fills the format specifier in the configured URL template.
		String url = String.format(socialTVConfig.trending_url, regionId);

		HttpGet httpget = new HttpGet(url);

		if (com.pelvatix.thebe.config.AppConfig.DEBUG)
			Log.d(TAG, "Downloading url:" + url);

		HttpResponse response = client.execute(httpget);

		InputStream iStream = null;

		// In debug builds the whole body is read into a string so it can be logged, then wrapped
		// back into a stream so parsing still has something to read.
		if (com.pelvatix.thebe.config.AppConfig.DEBUG) {
			String responseData = AppUtil.streamToString(response.getEntity()
					.getContent());
			Log.d(TAG, "Response Data: " + responseData);
			iStream = AppUtil.stringToStream(responseData);
		} else {
			iStream = response.getEntity().getContent();
		}

		List<TrendingShow> tList;
		try {
			tList = getTrendingShowsFromGson(iStream);
		} finally {
			iStream.close();
		}
		return tList;

	}

	private static List<TrendingShow> getTrendingShowsFromGson(InputStream resValue)
			throws JSONException, IOException {
		GsonBuilder gBuilder = new GsonBuilder();

		Gson gson = gBuilder.create();

		// Gson fills Message, Success and Value by matching JSON names to the public field names
		// of TrendingResponse and TrendingShow.
		TrendingResponse rObj = gson.fromJson(new InputStreamReader(resValue),
				TrendingResponse.class);
		resValue.close();
		// Arrays.asList returns a fixed-size list backed by the parsed array.
		return Arrays.asList(rObj.Value);
	}

	@Override
	public boolean shouldDoWork(Context context, Uri taskUri,
			Bundle taskBundle, Long millisSinceLastRun) throws Exception {
		// True only when strictly more than 15 minutes have passed; for example, with 600000 ms
		// since the last run the work is skipped.
		return CACHE_INTERVAL < millisSinceLastRun;
	}

}
