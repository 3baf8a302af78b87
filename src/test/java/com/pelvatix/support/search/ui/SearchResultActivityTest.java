/*
 * Drives SearchResultActivity against the support server run by StandIns. The search helper signs
 * a user in, opens the screen with the term in the searchterm extra, waits until the progress view
 * is no longer visible, and then lets the screen settle. The tests read the header, the result
 * list or the message view. They cover the server's matches, its spelling correction, no match,
 * and a forced error status. The after-hook resets failWith to 0 and closes all screens, so a
 * forced failure does not carry into the next test.
 */
package com.pelvatix.support.search.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.StandIns;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        StandIns.support.failWith = 0;
        phone.closeAll();
    }

    @Test
    public void aSearchListsTheMatchingArticles() throws Exception {
        Activity results = search("sam", "restart");
        assertEquals("Results for 'restart'", text(results, R.id.search_term));
        ListView list = (ListView) results.findViewById(R.id.search_result_list_view);
        // The server holds two articles matching 'restart', and row 0 shows the first of them.
        assertEquals(2, list.getCount());
        assertEquals("Fix a frozen picture", ((TextView) list.getChildAt(0).findViewById(R.id.result_item_title)).getText().toString());
        assertTrue(StandIns.support.searches.contains("restart"));
    }

    @Test
    public void aMisspelledTermShowsTheServersCorrection() throws Exception {
        Activity results = search("tom", "routr");
        // The header shows the term the server corrected the input to, not the typed one.
        assertEquals("Results for 'router'", text(results, R.id.search_term));
    }

    @Test
    public void noMatchOrAServerErrorEachShowTheirMessage() throws Exception {
        Activity results = search("ann", "xylophone");
        assertEquals(results.getString(R.string.support_search_no_results), text(results, R.id.msg_view));
        // The first results screen is closed before failWith is set, so the second search runs on
        // a fresh screen.
        phone.closeAll();
        // With failWith set to 503, the support server answers with that status, and the screen
        // shows its generic search error instead of results.
        StandIns.support.failWith = 503;
        results = search("ann", "router");
        assertEquals(results.getString(R.string.support_search_error), text(results, R.id.msg_view));
    }

    private Activity search(String user, String term) throws Exception {
        SignedIn.as(phone.app, user, "pw");
        final Activity results = phone.open(new Intent(phone.app, SearchResultActivity.class).putExtra("searchterm", term));
        // The progress view leaving VISIBLE marks the end of the request whatever its outcome.
        // settle then lets the list or message lay out.
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return results.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE;
            }
        }, 20000));
        phone.settle();
        return results;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
