/*
 * Stores the accounts a user follows as rows pairing that user's id with each followed account's
 * id string, while the profile data lives in TwitterUser rows. The unique pair with ignored
 * conflicts keeps a repeated load from creating duplicate rows.
 */
package com.pelvatix.twitter.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Table;

import java.util.List;

import twitter4j.User;

@com.pelvatix.activeandroid.annotation.Table(name = "FollowingTwitterUser", onUniqueConflict = Table
        .ConflictAction.IGNORE, uniqueColumns = "userId, twitterUserId", unique = true)
public class FollowingTwitterUser extends Model
{
    public String userId;
    public String twitterUserId;

    public FollowingTwitterUser()
    {
        super();
    }

    public static void populate(String userId, List<User> uList)
    {
        // The batch runs in one transaction, so a failing save rolls back every row written by
        // this call instead of leaving a partial list.
        ActiveAndroid.beginTransaction();
        try
        {
            for (User user : uList)
            {
                populateSingle(userId, user);
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    private static void populateSingle(String userId, User user)
    {
        FollowingTwitterUser hStatus = new FollowingTwitterUser();
        hStatus.userId = userId;
        // The followed account's numeric id becomes a decimal string, e.g. 4242 gives "4242", the
        // same form TwitterUser uses for uId.
        hStatus.twitterUserId = String.valueOf(user.getId());
        hStatus.save();
    }
}
