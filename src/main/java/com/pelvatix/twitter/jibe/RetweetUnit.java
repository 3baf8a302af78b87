/*
 * Toggles the current account's retweet of a stored status, then copies the service's updated
 * retweet state back into the local row.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.util.TwitterServices;

import twitter4j.Status;

/**
 * This Unit class is used for defining the {@link RetweetUnit} Unit.
 */
public class RetweetUnit extends TwitterBaseUnit {


	@Override
	public void doWork(Context context, Uri uri, Bundle config) throws Exception {

    //initialization

		String sId = uri.getQueryParameter("statusId");
		TwitterStatus tStatus=new Select().from(TwitterStatus.class).where("sId=?", sId).executeSingle();
		
		// A retweeted status is undone by deleting the account's own retweet, whose id was saved
		// on the row, and not the original status.
		if(tStatus.retweeted){
			TwitterServices.destroyStatus(tStatus.retweetId);
		}else{
		    TwitterServices.retweetStatus(sId);
		}
		// Read again from the service so the saved flag and counts reflect the change just made.
		Status status=TwitterServices.showStatus(sId);

		//update the value
		tStatus.retweeted=status.isRetweeted();
		tStatus.retweetCount=status.getRetweetCount();
		if(tStatus.retweet)
		tStatus.oRetweetCount=status.getRetweetedStatus().getRetweetCount();
		// Saved so the next toggle can delete this retweet.
		tStatus.retweetId=String.valueOf(status.getCurrentUserRetweetId());
		tStatus.save();

	}
}
