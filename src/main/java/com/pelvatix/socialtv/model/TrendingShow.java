/*
 * Stored trending-show record. Gson fills the public fields from the server reply, and
 * saveTrendingShows writes a whole list of them as ActiveAndroid models inside one database
 * transaction.
 */
package com.pelvatix.socialtv.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;

import java.util.List;

public class TrendingShow extends Model {

	public String strDescription;
	public boolean IsAdult;
	public String strChannelName;
	public String strEpisodeTitle;
	public String strTitle;
	public int intDuration;
	public int intViewerShipCount;
	public String dtStartDateTime;
	public String dtEndDateTime;
	public String strActors;
	public String strDirectors;
	public String strGenre;
	public String strMovement;
	public String strCategory;
	public boolean bHD;
	public boolean bCC;
	public String strChannelCallSign;
	public String strActualFiosServiceID;
	public String strSeriesId;
	public String strStarRating;
	public String strReleaseYear;
	public String strFIOSServiceID;
	public String strRegionID;
	public String strFiosRegionID;
	public String strFiosID;
	public String strRatingID;
	public String strImageID;
	public int intRANK;
	public int intPercentage;
	public int intChannelPosition;
	public int intBitMapId;

	
	/**
	 * Uses one transaction for the batch. If any save throws, setTransactionSuccessful is skipped
	 * and endTransaction in finally closes the transaction without marking it successful, so the
	 * batch is not committed. An empty list commits an empty transaction.
	 */
	public static void saveTrendingShows(List<TrendingShow> tsList) {
		ActiveAndroid.beginTransaction();
		try {

			for (TrendingShow tShow : tsList) {
				tShow.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

}
