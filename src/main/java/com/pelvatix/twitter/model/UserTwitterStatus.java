/*
 * Links a user id to the ids of statuses fetched for that user's own timeline, one row per pair,
 * with the status content kept in TwitterStatus rows. Because the pair is declared unique with
 * conflicts ignored, saving an overlapping page adds only new statuses.
 */
package com.pelvatix.twitter.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Table;

import java.util.List;

import twitter4j.Status;

@com.pelvatix.activeandroid.annotation.Table(name = "UserTwitterStatus", onUniqueConflict = Table
        .ConflictAction.IGNORE, uniqueColumns = "userId, twitterStatusId", unique = true)
public class UserTwitterStatus extends Model
{
    String userId;
    String twitterStatusId;

    public UserTwitterStatus()
    {
        super();
    }

    public static void populate(String userId, List<Status> tlList)
    {
        // The list is saved in one transaction, so a save that throws leaves none of this call's
        // rows behind once endTransaction runs.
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
        UserTwitterStatus hStatus = new UserTwitterStatus();
        hStatus.userId = userId;
        // The numeric status id is stored as a decimal string, e.g. 98765 becomes "98765",
        // matching TwitterStatus.sId.
        hStatus.twitterStatusId = String.valueOf(status.getId());
        hStatus.save();
    }
}
