/*
 * Records which statuses appear on a user's home timeline as rows of user id and status id string,
 * with the status content kept in TwitterStatus rows. The table declares the pair unique with
 * conflicts ignored, so overlapping timeline pages can be saved repeatedly without duplicates.
 */
package com.pelvatix.twitter.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Table;

import java.util.List;

import twitter4j.Status;

@com.pelvatix.activeandroid.annotation.Table(name = "HomeTwitterStatus", onUniqueConflict = Table
        .ConflictAction.IGNORE, uniqueColumns = "userId, twitterStatusId", unique = true)
public class HomeTwitterStatus extends Model
{
    public String userId;
    public String twitterStatusId;

    public HomeTwitterStatus()
    {
        super();
    }

    public static void populate(String userId, List<Status> tlList)
    {
        // Wrapping the loop in one transaction makes a page of statuses all-or-nothing: a save
        // that throws skips setTransactionSuccessful and endTransaction undoes the batch.
        ActiveAndroid.beginTransaction();
        try
        {
            for (Status status : tlList)
            {
                populateSingle(userId, status);
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    private static void populateSingle(String userId, Status status)
    {
        HomeTwitterStatus hStatus = new HomeTwitterStatus();
        hStatus.userId = userId;
        // Status ids are stored as decimal strings, e.g. 98765 becomes "98765", matching
        // TwitterStatus.sId so the two tables can be joined on it.
        hStatus.twitterStatusId = String.valueOf(status.getId());
        hStatus.save();
    }
}
