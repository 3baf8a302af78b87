/*
 * Stores which statuses are in a user's favorites, as rows pairing a user id with a status id
 * string; the status content lives in TwitterStatus rows under the same id. The table declares the
 * pair unique with conflicts ignored, so reloading an overlapping list adds no duplicate rows.
 */
package com.pelvatix.twitter.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Table;

import java.util.List;

import twitter4j.Status;

@com.pelvatix.activeandroid.annotation.Table(name = "FavoriteTwitterStatus", onUniqueConflict = Table.ConflictAction
        .IGNORE, uniqueColumns = "userId, twitterStatusId", unique = true)
public class FavoriteTwitterStatus extends Model
{
    public String userId;
    public String twitterStatusId;

    public FavoriteTwitterStatus()
    {
        super();
    }

    public static void populate(String userId, List<Status> tlList)
    {
        // All inserts share one transaction: if any save throws, setTransactionSuccessful is
        // skipped and endTransaction discards the whole batch, so a list is stored whole or not at
        // all.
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
        FavoriteTwitterStatus hStatus = new FavoriteTwitterStatus();
        hStatus.userId = userId;
        // The numeric status id is kept as its decimal string, e.g. 98765 becomes "98765", the
        // same form TwitterStatus uses for sId.
        hStatus.twitterStatusId = String.valueOf(status.getId());
        hStatus.save();
    }
}
