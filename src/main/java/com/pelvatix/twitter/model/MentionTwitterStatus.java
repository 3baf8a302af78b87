/*
 * Links a user id to the ids of statuses fetched for that user's mentions, one row per pair, with
 * the status bodies kept in TwitterStatus rows. The table annotation makes the pair unique with
 * conflicts ignored, so saving the same mention twice adds no second row.
 */
package com.pelvatix.twitter.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Table;

import java.util.List;

import twitter4j.Status;

@com.pelvatix.activeandroid.annotation.Table(name = "UserTwitterStatus", onUniqueConflict = Table
        .ConflictAction.IGNORE, uniqueColumns = "userId, twitterStatusId", unique = true)
public class MentionTwitterStatus extends Model
{
    String userId;
    String twitterStatusId;

    public MentionTwitterStatus()
    {
        super();
    }

    public static void populate(String userId, List<Status> tlList)
    {
        // A single transaction covers the list; if any save throws, setTransactionSuccessful is
        // never reached and endTransaction rolls back every row from this call.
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
        MentionTwitterStatus hStatus = new MentionTwitterStatus();
        hStatus.userId = userId;
        // The numeric status id is saved as a decimal string, e.g. 98765 becomes "98765", matching
        // TwitterStatus.sId.
        hStatus.twitterStatusId = String.valueOf(status.getId());
        hStatus.save();
    }
}
