/*
 * Base for the Twitter task units with no-op defaults: no cache key, always run, and empty work.
 * Subclasses override only what they need.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.units.BaseTaskUnit;

/**
 * This Unit class is used for defining the {@link TwitterBaseUnit} base class for Twitter unit.
 */
public abstract class TwitterBaseUnit extends BaseTaskUnit {

    @Override
    public String getLastRunCacheKey(Context context, Uri uri, Bundle config) {
        return null;
    }

    @Override
    public boolean shouldDoWork(Context context, Uri uri, Bundle config, Long staleThresholdMilliSeconds) throws Exception {
        // Units that keep this default, such as SendTweetUnit and RetweetUnit, run on every
        // request.
        return true;
    }

    @Override
    public void doWork(Context context, Uri uri, Bundle config) throws Exception {

    }

}
