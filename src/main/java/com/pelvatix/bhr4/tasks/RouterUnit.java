/*
 * On every run, replaces the single local Router record with a fresh copy fetched from Bhr4Facade,
 * then notifies observers of the Router content URI. It uses no operation queue and no key
 * comparison.
 */
package com.pelvatix.bhr4.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.services.Bhr4Facade;
import com.pelvatix.jibe.BaseTaskUnit;

public class RouterUnit extends BaseTaskUnit{

    @Override
    public String getLastRunCacheKey(Context context, Uri contentUri, Bundle extras) {
        return "";
    }

    @Override
    public boolean shouldDoWork(Context context, Uri contentUri, Bundle extras, Long millisSinceLastRun)
            throws Exception {
        return true;
    }

    @Override
    public void doWork(Context context, Uri contentUri, Bundle extras) throws Exception {

        // Fetching before deleting means a failed fetch throws before the existing Router row is
        // removed.
        Router router = Bhr4Facade.get().getRouter();
        new Delete().from(Router.class).execute();
        router.save();

        Uri noturi = ContentProvider.createUri(Router.class);
        context.getContentResolver().notifyChange(noturi, null);

    }
}
