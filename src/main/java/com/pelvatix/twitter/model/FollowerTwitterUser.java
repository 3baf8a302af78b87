/*
 * Stores a user's follower list as rows pairing that user's id with each follower's id string,
 * with the profile data kept in TwitterUser rows. The pair is declared unique with conflicts
 * ignored, so saving the same follower again for the same user adds nothing.
 */
package com.pelvatix.twitter.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Table;

import java.util.List;

import twitter4j.User;

@com.pelvatix.activeandroid.annotation.Table(name = "FollowerTwitterUser", onUniqueConflict = Table
        .ConflictAction.IGNORE, uniqueColumns = "userId, twitterUserId", unique = true)
public class FollowerTwitterUser extends Model
{
    public String userId;
    public String twitterUserId;

    public FollowerTwitterUser()
    {
        super();
    }

    public static void populate(String userId, List<User> uList)
    {
        // One transaction covers the whole list; an exception from any save skips
        // setTransactionSuccessful, and endTransaction then rolls back every row of this call.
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
        FollowerTwitterUser hStatus = new FollowerTwitterUser();
        hStatus.userId = userId;
        // The follower's numeric id is stored as a decimal string, e.g. 4242 becomes "4242",
        // matching the uId form in TwitterUser.
        hStatus.twitterUserId = String.valueOf(user.getId());
        hStatus.save();
    }
}
