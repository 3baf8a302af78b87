package com.pelvatix.socialtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.remote.model.SetTopBox;
import com.pelvatix.socialtv.ui.EventHomeActivity;
import com.pelvatix.socialtv.ui.TrendingListActivity;
import com.pelvatix.standin.SocialTvServer;
import com.pelvatix.standin.StandIns;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SocialTvTest {

    @Test
    public void trendingListsTheBoxRegionsShowsMostWatchedFirst() throws Exception {
        Phone phone = TvFan.signedIn();
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/socialtvtrending/")));
        ListView list = (ListView) phone.settle().findViewById(R.id.listView);
        assertEquals(TrendingListActivity.class, phone.current().getClass());

        // The list has six rows; the first two are the most-watched shows, and the first row's
        // viewer count ends in M.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Evening News", rowText(list, 0, com.pelvatix.sso.R.id.text1));
        assertEquals("Big Game Tonight", rowText(list, 1, com.pelvatix.sso.R.id.text1));
        assertTrue(rowText(list, 0, com.pelvatix.sso.R.id.text2).endsWith("M"));
        // The adapter item is a cursor positioned on row 0; its region column must match the
        // region of the stored set-top box.
        android.database.Cursor shows = (android.database.Cursor) list.getAdapter().getItem(0);
        SetTopBox box = new com.pelvatix.activeandroid.query.Select().from(SetTopBox.class).executeSingle();
        assertEquals(box.regionId, shows.getString(shows.getColumnIndex("strRegionID")));

        // the row's channel logo is the image its logo URL serves, in place of the grey placeholder
        final ImageView logo = (ImageView) list.getChildAt(list.getHeaderViewsCount()).findViewById(com.pelvatix.sso.R.id.image1);
        // The logo view's tag holds its URL; the test decodes the same image itself, then allows
        // 20000 ms for the view to show a bitmap equal to it.
        final Bitmap served = BitmapFactory.decodeStream(new URL((String) logo.getTag()).openStream());
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().sameAs(served);
            }
        }, 20000));
    }

    @Test
    public void trendingIsFetchedAgainOnlyAfterFifteenMinutesOrARefresh() throws Exception {
        Phone phone = TvFan.signedIn();
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/socialtvtrending/")));
        phone.settle();
        // The server call count after the first load; later checks compare against it rather than
        // against a fixed number.
        int calls = StandIns.socialTv.trendingCalls();

        // Requesting the trending task again straight away must not reach the server, since
        // fifteen minutes have not passed.
        com.pelvatix.jibe.TaskManager.requestTaskExecution(phone.app, com.pelvatix.thebe.util.AppTaskContract.TASK_SOCIALTV_TRENDING_URI);
        phone.settle();
        assertEquals(calls, StandIns.socialTv.trendingCalls());

        // The Refresh action forces exactly one more fetch.
        assertTrue(phone.tap("Refresh"));
        phone.settle();
        assertEquals(calls + 1, StandIns.socialTv.trendingCalls());
    }

    @Test
    public void theCalendarShowsLiveAndFutureEventsThenPastOnesEachWithItsAction() throws Exception {
        StandIns.startAll();
        long now = System.currentTimeMillis();
        // The three events are placed 50 to 49 hours ago, 5 to 6 hours ahead, and 10 minutes to 1
        // hour ahead.
        StandIns.socialTv.addEvent(new SocialTvServer.Event("ev-recap-" + now, "Old Recap", now - 50 * 3600000L, now - 49 * 3600000L));
        StandIns.socialTv.addEvent(new SocialTvServer.Event("ev-later-" + now, "Later Show", now + 5 * 3600000L, now + 6 * 3600000L));
        StandIns.socialTv.addEvent(new SocialTvServer.Event("ev-soon-" + now, "Soon Show", now + 600000L, now + 3600000L));
        Phone phone = TvFan.signedIn();
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/SocialTV")));
        phone.settle();
        assertEquals(EventHomeActivity.class, phone.current().getClass());

        List<String> rows = new ArrayList<String>();
        ListView list = (ListView) phone.current().findViewById(R.id.listView);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // Each row view is built by the adapter and recorded as "title: action" for the order
            // checks.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.event_title)).getText() + ": " + shownAction(row));
        }
        // live first, then the future by start, then the past, latest first
        assertTrue(rows.indexOf("Game Night Live: Join Now") < rows.indexOf("Soon Show: Preview"));
        assertTrue(rows.indexOf("Soon Show: Preview") < rows.indexOf("Later Show: Preview"));
        assertTrue(rows.indexOf("Later Show: Preview") < rows.indexOf("Space Frontier Premiere: View Recap"));
        assertTrue(rows.indexOf("Space Frontier Premiere: View Recap") < rows.indexOf("Old Recap: View Recap"));
        // The trending summary on the calendar screen must show Big Game Tonight in its third
        // child.
        assertEquals("Big Game Tonight", ((TextView) ((android.view.ViewGroup) phone.current().findViewById(R.id.trending_summary_list))
                .getChildAt(2).findViewById(com.pelvatix.sso.R.id.text1)).getText().toString());
    }

    private static String shownAction(View row) {
        // Returns the text of the first visible action among live, future and past, or null when
        // none is visible.
        for (int id : new int[] {R.id.event_action_live, R.id.event_action_future, R.id.event_action_past})
            if (row.findViewById(id).getVisibility() == View.VISIBLE)
                return ((TextView) row.findViewById(id)).getText().toString();
        return null;
    }

    private static String rowText(ListView list, int row, int id) {
        // Adds the header count so that row 0 is the first data row; the row view is built fresh
        // by the adapter rather than taken from the screen.
        return ((TextView) list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(id)).getText().toString();
    }
}
