package com.pelvatix.support.search.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.pelvatix.activeandroid.query.Update;
import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.support.search.SearchConfig;
import com.pelvatix.support.search.model.SearchAppResponse;
import com.pelvatix.standin.StandIns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests the two suggestion lists of SuggestionActivity. In-app suggestions come from search data
 * kept on the phone, and server suggestions come from the support server. After a query is typed
 * into the action bar's SearchView, the main looper is advanced by
 * SearchConfig.SUGGEST_WAIT_AFTER_TYPE to act as the user's pause in typing, which is when the
 * server is asked. The pump then waits for rows. list finds each list inside its container, and
 * texts reads the rows shown. The second test also edits the stored search data so that an in-app
 * item has no type.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionActivityTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        phone.closeAll();
    }

    @Test
    public void typingShowsInAppAndServerSuggestionsAndASuggestionSearches() throws Exception {
        SignedIn.as(phone.app, "val", "pw");
        final Activity search = phone.open(new Intent(phone.app, SuggestionActivity.class));
        // searchItem's action view is the SearchView. setQuery with submit false types the text
        // without submitting a search.
        SearchView box = (SearchView) ((SuggestionActivity) search).searchItem.getActionView();
        box.setQuery("pass", false);
        // the user stops typing: the server is asked after the pause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SearchConfig.SUGGEST_WAIT_AFTER_TYPE));
        // Both lists use the same inner list view id, so each is looked up inside its own
        // container.
        final ListView app = list(search, R.id.app_suggestions_list);
        final ListView server = list(search, R.id.suggestions_list);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.getChildCount() > 0 && server.getChildCount() > 0;
            }
        }, 20000));
        assertEquals("[Home Wi-Fi]", texts(app).toString());
        assertEquals("[password]", texts(server).toString());
        // The server is queried with the typed prefix followed by a trailing asterisk.
        assertTrue(StandIns.support.searches.contains("pass*"));

        // Tapping a server suggestion must open SearchResultActivity, with that suggestion as the
        // searchterm extra.
        assertTrue(phone.tap("password"));
        Activity results = phone.settle();
        assertEquals(SearchResultActivity.class, results.getClass());
        assertEquals("password", results.getIntent().getStringExtra("searchterm"));
    }

    @Test
    public void tappingAnInAppSuggestionWithoutATypeLeavesTheSearchOpen() throws Exception {
        SignedIn.as(phone.app, "wes", "pw");
        final Activity search = phone.open(new Intent(phone.app, SuggestionActivity.class));
        SearchView box = (SearchView) ((SuggestionActivity) search).searchItem.getActionView();
        box.setQuery("wifi", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SearchConfig.SUGGEST_WAIT_AFTER_TYPE));
        final ListView app = list(search, R.id.app_suggestions_list);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.getChildCount() > 0;
            }
        }, 20000));
        // the search data kept on the phone has an item with no type
        new Update(SearchAppResponse.AppSearchResulItem.class).set("type = NULL").execute();
        // A new query makes the in-app list reload from the altered rows. The wait holds until row
        // 0 carries a null type, so the tap below hits a type-less item.
        box.setQuery("wireless", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SearchConfig.SUGGEST_WAIT_AFTER_TYPE));
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.getChildCount() > 0 && ((SearchAppResponse.AppSearchResulItem) app.getAdapter().getItem(0)).type == null;
            }
        }, 20000));

        assertTrue(phone.tap("Home Wi-Fi"));
        // A suggestion without a type opens nothing, so settle still returns the suggestion screen
        // itself.
        assertEquals(search, phone.settle());
    }

    /**
     * Finds the shared suggestion list view within the given container view.
     */
    private static ListView list(Activity activity, int container) {
        return (ListView) activity.findViewById(container).findViewById(R.id.search_suggestion_list_view);
    }

    /**
     * Reads only the rows a ListView currently has as child views, which are the laid-out rows,
     * not every adapter item.
     */
    private static List<String> texts(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.suggestion_item_text)).getText().toString());
        return out;
    }
}
