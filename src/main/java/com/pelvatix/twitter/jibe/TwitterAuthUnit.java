/*
 * Task step that throws TwitterAuthException when the single stored profile has no access token;
 * every Twitter task registers it right after the network check.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.twitter.model.UserProfile;

public class TwitterAuthUnit extends BaseTaskUnit {

    @Override
    public void doWork(Context context, Uri uri, Bundle config) throws Exception {
        //initialization
        UserProfile uProfile = new Select().from(UserProfile.class).executeSingle();
        if (!UserProfile.hasAccessToken(uProfile)) {
            throw new TwitterAuthException();
        }
    }

}
