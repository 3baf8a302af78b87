/*
 * Default TaskUnit behaviour: always run, keep no last-run cache key, and lock on the unit's
 * class, so Task runs units of one class one at a time across tasks.
 */
package com.pelvatix.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public abstract class BaseTaskUnit implements TaskUnit {

  @Override
  public boolean shouldDoWork(Context context, Uri uri, Bundle extras, Long timeSinceLastRun) throws Exception {
    return true;
  }

  @Override
  public String getLastRunCacheKey(Context context, Uri uri, Bundle extras) {
    return null;
  }

  @Override
  public Object getSynchronizer(Context context, Uri uri, Bundle extras) {
    return getClass();
  }

}
