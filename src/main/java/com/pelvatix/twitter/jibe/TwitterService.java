/*
 * Registers each Twitter task under its contract key as a chain of units. Almost every chain
 * starts with NetCheckUnit and TwitterAuthUnit, followed by the unit that does the work. The
 * timeline and relation units are reused, with a numeric mode picking the variant. Each
 * registration makes its own unit instances, so no unit object is shared between tasks.
 */
package com.pelvatix.twitter.jibe;

import com.pelvatix.bitly.jibe.GetBitlyUrlUnit;
import com.pelvatix.jibe.Task;
import com.pelvatix.jibe.TaskServiceMultithreaded;
import com.pelvatix.jibe.UriLocator;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.twitter.TwitterConstants;

/**
 * This class is used for defining the twitter service.
 */
public class TwitterService extends TaskServiceMultithreaded {

  /**
   * This method is used to register the tasks.
   *
   * @param locator Interface to a resource locator.
   */
  @Override
  protected void onRegister(UriLocator<Task> locator) {
    // Modes 1, 2 and 3 select the home, user and mentions timelines in GetTwitterTimelineUnit.
    locator.add(TwitterTaskContract.TASK_GET_HOME_TIMELINE, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new GetTwitterTimelineUnit(1)));
    locator.add(TwitterTaskContract.TASK_GET_USER_TIMELINE, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new GetTwitterTimelineUnit(2)));
    locator.add(TwitterTaskContract.TASK_GET_MENTIONS_TIMELINE, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new GetTwitterTimelineUnit(3)));
    locator.add(TwitterTaskContract.TASK_SEARCH_TWEETS, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new GetTwitterSearchUnit()));
    locator.add(TwitterTaskContract.TASK_GET_USER_FAVORITES, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new GetTwitterFavoritesUnit()));
    locator.add(TwitterTaskContract.TASK_GET_TWITTER_DETAIL, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new GetTwitterDetailUnit()));
    locator.add(TwitterTaskContract.TASK_SEND_TWEET, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new SendTweetUnit()));
    // Sign-in runs only the two checks and has no work unit of its own.
    locator.add(TwitterTaskContract.TASK_TWITTER_SIGNIN, new Task(new NetCheckUnit(),
        new TwitterAuthUnit()));
    locator.add(TwitterTaskContract.TASK_UPDATE_FAVORITE, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new UpdateFavoriteUnit()));
    locator.add(TwitterTaskContract.TASK_RETWEET, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new RetweetUnit()));
    locator.add(TwitterTaskContract.TASK_UPDATE_FOLLOW, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new UpdateFollowUnit()));
    locator.add(TwitterTaskContract.TASK_TWITTER_SIGNOUT, new Task(new TwitterSignOutUnit()));
    //to load user detail
    locator.add(TwitterTaskContract.TASK_GET_TWITTER_USER_DETAIL, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new GetTwitterUserDetailUnit()));
    // Mode 1 lists followers, and mode 2 below lists followed accounts.
    locator.add(TwitterTaskContract.TASK_GET_TWITTER_FOLLOWER_LIST, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new GetTwitterRelationListUnit(TwitterConstants.RELATIONSHIP_MODE_FOLLOWERS)));
    locator.add(TwitterTaskContract.TASK_GET_TWITTER_FOLLOWING_LIST, new Task(new NetCheckUnit(),
        new TwitterAuthUnit(), new GetTwitterRelationListUnit(TwitterConstants.RELATIONSHIP_MODE_FOLLOWING)));
    // The short-link task, like sign-out, is registered without the network and token checks.
    locator.add(TwitterTaskContract.TASK_GET_BITLY_URL,
        new Task(new GetBitlyUrlUnit()));
  }

}
