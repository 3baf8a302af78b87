/*
 * Robolectric tests of the tweet-search task, which is started by asking TaskManager to run
 * TASK_SEARCH_TWEETS with searchKey and searchResultCount query parameters and then letting the
 * phone settle. One test registers a TaskStatusListener whose onError stores the exception in the
 * error field, which is read only after settle returns. The other test searches twice for the same
 * key around a server-side delete and counts the SearchTwitterStatus rows saved under that key,
 * showing the second run replaces the first run's rows rather than adding to them.
 */
package com.pelvatix.twitter.jibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.standin.TwitterServer;
import com.pelvatix.twitter.TwitterBrowser;
import com.pelvatix.twitter.exception.TwitterAppException;
import com.pelvatix.twitter.model.SearchTwitterStatus;
import com.pelvatix.twitter.util.TwitterServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetTwitterSearchUnitTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    private Exception error;

    @After
    public void closeTheApp() {
        phone.closeAll();
    }

    @Test
    public void anEmptySearchFailsBeforeAnyRequest() throws Exception {
        TwitterBrowser.twitter();
        TwitterBrowser.open(phone, "app_internal://com.pelvatix.thebe/twitterhometimeline", "ann");
        // Only onError is overridden, so the test records a failure and ignores every other status
        // the task reports.
        TaskStatusListener listener = new TaskStatusListener() {
            @Override
            public void onError(Bundle data, Exception e) {
                error = e;
            }
        };
        TaskManager.registerListener(TwitterTaskContract.TASK_SEARCH_TWEETS, listener);
        // The listener is removed in finally, so a throw from the request or from settle does not
        // leave it registered with TaskManager for later tests.
        try {
            // An empty searchKey with a result count of 1 is expected to fail inside the task with
            // a TwitterAppException.
            TaskManager.requestTaskExecution(phone.app, TwitterTaskContract.TASK_SEARCH_TWEETS.buildUpon()
                    .appendQueryParameter("searchKey", "").appendQueryParameter("searchResultCount", "1").build());
            TwitterBrowser.settle(phone);
        } finally {
            TaskManager.unregisterListener(listener);
        }
        // instanceof is false for null, so this also fails when onError was never called.
        assertTrue(error instanceof TwitterAppException);
        assertEquals("The search query is invalid.", error.getMessage());
    }

    @Test
    public void aSearchWithOneResultLeftDropsTheKeysEarlierResults() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        twitter.signUp("ann");
        twitter.tweet("ann", "Garage sale on Saturday", 3);
        TwitterServer.Tweet moved = twitter.tweet("ann", "Garage sale moved to Sunday", 1);
        TwitterBrowser.open(phone, "app_internal://com.pelvatix.thebe/twitterhometimeline", "ann");
        search("Garage sale");
        // Both of ann's "Garage sale" tweets are found, giving two rows under the key.
        assertEquals(2, new Select().from(SearchTwitterStatus.class).where("searchKey=?", "Garage sale").execute().size());
        // The newer tweet is deleted through TwitterServices, with its numeric id passed as a
        // string.
        TwitterServices.destroyStatus(String.valueOf(moved.id));
        search("Garage sale");
        // Only one row remains, so the key's rows from the first search were dropped, not kept
        // beside the new result.
        assertEquals(1, new Select().from(SearchTwitterStatus.class).where("searchKey=?", "Garage sale").execute().size());
    }

    /** Runs the search task now, as a refresh does (its last run time reset). */
    private void search(String key) throws Exception {
        // Clearing the last run time for this unit and key lets the second search in a test run at
        // once, instead of depending on when the first one ran.
        TaskManager.resetLastRunTime(phone.app, GetTwitterSearchUnit.class, key);
        TaskManager.requestTaskExecution(phone.app, TwitterTaskContract.TASK_SEARCH_TWEETS.buildUpon()
                .appendQueryParameter("searchKey", key).appendQueryParameter("searchResultCount", "15").build());
        TwitterBrowser.settle(phone);
    }
}
