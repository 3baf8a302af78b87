/*
 * Remembers which statuses a search returned, pairing the search key string with each status id
 * string rather than a user id. The pair is declared unique with conflicts ignored, so running the
 * same search again adds only statuses not yet stored for that key.
 */
package com.pelvatix.twitter.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Table;

import java.util.List;

import twitter4j.Status;

@com.pelvatix.activeandroid.annotation.Table(name = "SearchTwitterStatus", onUniqueConflict = Table
        .ConflictAction.IGNORE, uniqueColumns = "searchKey, twitterStatusId", unique = true)
public class SearchTwitterStatus extends Model
{
    public String searchKey;
    public String twitterStatusId;

    public SearchTwitterStatus()
    {
        super();
    }

    public static void populate(String searchKey, List<Status> tlList)
    {
        // All rows of one result list go in one transaction; a save that throws skips
        // setTransactionSuccessful, and endTransaction then discards the whole batch.
        ActiveAndroid.beginTransaction();
        try
        {
            for (Status status : tlList)
            {
                populateSingle(searchKey, status);
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    private static void populateSingle(String searchKey, Status status)
    {
        SearchTwitterStatus hStatus = new SearchTwitterStatus();
        hStatus.searchKey = searchKey;
        // The status id is stored as its decimal string, e.g. 98765 becomes "98765", the same form
        // as TwitterStatus.sId.
        hStatus.twitterStatusId = String.valueOf(status.getId());
        hStatus.save();
    }
}
