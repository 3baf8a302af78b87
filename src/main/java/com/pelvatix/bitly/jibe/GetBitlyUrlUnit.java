/*
 * Reads the long URL from the task URI's query parameter, shortens it through BitlyService and
 * stores the result in the results bundle. A missing or empty parameter leaves the bundle
 * unchanged.
 */
package com.pelvatix.bitly.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvatix.bitly.util.BitlyService;
import com.pelvatix.jibe.units.BaseTaskUnit;

/**
 * Performs a bitly request and obtains the shortened URL from bitly.
 */
public class GetBitlyUrlUnit extends BaseTaskUnit {

	@Override
    public void doWork(Context context, Uri data, Bundle resultsBundle)  throws Exception {
		final String longUrl = data.getQueryParameter(BitlyService.ARG_BITLY_LONG_URL);
		if (!TextUtils.isEmpty(longUrl)) {
			// Blocking network call; its exceptions leave doWork uncaught.
			final String shortUrl = BitlyService.getShortUrl(longUrl);
			resultsBundle.putString(BitlyService.ARG_BITLY_SHORT_URL, shortUrl);
		}
	}

}
