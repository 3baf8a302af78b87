package com.pelvatix.secondscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.remote.middleware.setp.SetpManager;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.ui.SecondScreenActivity;
import com.pelvatix.socialtv.TvFan;
import com.pelvatix.standin.EventHostServer;
import com.pelvatix.standin.RewardsServer;
import com.pelvatix.standin.SetTopBoxServer;
import com.pelvatix.standin.SocialTvServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.TwitterServer;
import com.pelvatix.thebe.util.AppSolver;
import com.pelvatix.thebe.util.MediaPlayerActivity;
import com.pelvatix.twitter.TwitterBrowser;
import com.pelvatix.twitter.TwitterSolver;
import com.pelvatix.twitter.ui.StatusListActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The qualifiers give a screen 360dp wide and 900dp tall, so the layouts and the pager's pages are
 * measured at that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SecondScreenTest {
    private Phone phone;
    /**
     * Taken before each test; event ids and time windows are built from it, so each run uses fresh
     * ids and windows placed around the present.
     */
    private long now;

    @Before
    public void signedIn() throws Exception {
        phone = TvFan.signedIn();
        now = System.currentTimeMillis();
    }

    /** Closes the screens, then the event sockets the app would keep open for 3 more minutes (each holds a poll to the event host). */
    @After
    public void leave() {
        phone.closeAll();
        EventManager.disconnectAllNow();
    }

    @Test
    public void joiningALiveEventConnectsAndPagesThroughItsItems() throws Exception {
        SocialTvServer.Event show = live("Quiz Night");
        ViewPager pager = open(show);
        waitFor(connected(show));

        // The event's history fills four pages, and the pager starts on the last one, index 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertTrue(visible("Which round do you like best?"));
        assertEquals("Connection Success ", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPastEventShowsItsHistoryWithoutJoining() throws Exception {
        // The event ran from 26 hours to 25 hours ago, so it is over and its history is shown
        // without joining.
        SocialTvServer.Event show = StandIns.socialTv.addEvent(
                new SocialTvServer.Event("ev-past-" + now, "Pilot Recap", now - 26 * 3600000L, now - 25 * 3600000L));
        ViewPager pager = open(show);

        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(visible("Was the pilot filmed in 1999?"));
        assertTrue(visible("Final results"));
        // Opening a past event opens no socket at the event host.
        assertTrue(StandIns.eventHost.sockets.connected(show.id).isEmpty());
    }

    @Test
    public void anAnswerReachesTheServerWhichAnswersBack() throws Exception {
        SocialTvServer.Event show = live("Snack Night");
        // Popcorn is option index 0 and Nachos index 1, which the vote check relies on.
        EventHostServer.Item poll = StandIns.eventHost.push(show.id, "sh_poll",
                EventHostServer.poll("standard", "Best snack?", now - 1000, 600000, "Popcorn", "Nachos"));
        open(show);
        waitFor(connected(show));

        View page = pageShowing("Best snack?");
        // The non-short-circuit | clicks both the label and its parent and passes if either
        // handles the click, so the test does not depend on which of the two carries the listener.
        assertTrue(find(page, "Nachos").performClick() | ((View) find(page, "Nachos").getParent()).performClick());
        assertTrue(find(page, "Submit").performClick());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return visible("Your Vote");
            }
        });
        // The server files the vote under the first socket connected for the event, and the
        // recorded answer is index 1, Nachos.
        assertEquals(Integer.valueOf(1), poll.answers.get(StandIns.eventHost.sockets.connected(show.id).get(0)));
    }

    @Test
    public void pointsWonInAnEventReachTheRewardsAccountAndTheTotalShownGoesUp() throws Exception {
        final RewardsServer.Member member = StandIns.rewards.member("tvfan");
        // The member must be registered with rewards, and the balance is read first so the screen
        // can be expected to show it before the poll is answered.
        member.registered = true;
        final int before = member.available();
        final SocialTvServer.Event show = live("Points Night");
        final EventHostServer.Item trivia = StandIns.eventHost.push(show.id, "sh_poll",
                EventHostServer.poll("trivia1", "Is water wet?", now - 1000, 600000, "Yes", "No"));
        // Answer 0, Yes, is marked correct, so the tapped YES wins the trivia points when the poll
        // closes.
        trivia.correct = 0;
        open(show);
        waitFor(connected(show));
        waitFor(shown(total(before)));

        assertTrue(phone.tap("YES"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !trivia.answers.isEmpty();
            }
        });
        // Closing the poll on the server is what awards the points; the server balance must rise
        // by TRIVIA_POINTS before the screen is checked for the new total.
        StandIns.eventHost.closePoll(show.id, trivia.atId());
        assertEquals(before + EventHostServer.TRIVIA_POINTS, member.available());
        waitFor(shown(total(before + EventHostServer.TRIVIA_POINTS)));
    }

    private static String total(int points) {
        // US grouping matches the screen's total, so 1100 becomes "1,100".
        return String.format(java.util.Locale.US, "%,d", points);
    }

    /**
     * Wraps visible in a Callable so waitFor can poll for text that appears later.
     */
    private Callable<Boolean> shown(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return visible(text);
            }
        };
    }

    @Test
    public void aGreenRoomVideoOpensThePlayer() throws Exception {
        SocialTvServer.Event show = live("Backstage");
        JSONObject media = EventHostServer.picture("backstage", "Backstage with the crew");
        // Moves the picture's "base" value to the "splash" key (remove returns the old value), so
        // the item becomes a media item with a splash image and a video URL.
        media.put("splash", media.remove("base"));
        media.put("video", "http://127.0.0.1:18011/socialtv/video/backstage.mp4");
        StandIns.eventHost.push(show.id, "sh_media", media);
        open(show);
        waitFor(connected(show));

        assertTrue(visible("Backstage with the crew"));
        assertTrue(pageShowing("Backstage with the crew").findViewById(R.id.media_image).performClick());
        // Tapping the image starts the player activity, and the started intent carries the video
        // URL in the "url" extra.
        Intent player = shadowOf(phone.current()).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18011/socialtv/video/backstage.mp4", player.getStringExtra("url"));
    }

    @Test
    public void aTweetAboutAnItemOpensTheComposerWithTheEventsHashtag() throws Exception {
        SocialTvServer.Event show = live("Tweet Night");
        open(show);
        // This page is looked up right after open, without waiting for the event connection.
        View page = pageShowing("Vote in the polls to win reward points.");
        find(page, "Tweet").performClick();

        Intent compose = shadowOf(phone.current()).getNextStartedActivity();
        assertEquals("app_internal://com.pelvatix.thebe/twittercompose", compose.getDataString());
        // The composer text quotes the page text and appends the event name as a hashtag with its
        // space removed, so "Tweet Night" becomes #TweetNight.
        assertEquals("\"@myfios: Vote in the polls to win reward points. #TweetNight\"", compose.getStringExtra("COMPOSE_TEXT_KEY"));
    }

    @Test
    public void tuneToTvKeysTheEventsChannelIntoTheChosenBox() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active one before the channel is tuned.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final SetTopBoxServer.Box bedroom = StandIns.setTopBoxes.box(StandIns.stbProfiles.boxes("tvfan").get(1).stbId);
        SocialTvServer.Event show = live("Tune Night");
        // The event holds the channel as a string, while the box records it as the number 208.
        show.channel = "208";
        open(show);
        waitFor(connected(show));
        try {
            find(pageShowing("Vote in the polls to win reward points."), "Tune to TV").performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return phone.current() instanceof AppSolver;
                }
            });
            assertTrue(phone.tap("Bedroom"));
            assertTrue(phone.tap("Connect"));
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return bedroom.channels.contains(208);
                }
            });
            // The box must have received exactly this sequence of key codes, in this order.
            assertEquals(Arrays.asList(0x23, 0x2B, 0x29, 0x0D), bedroom.keys);
            // After connecting, the app returns to the event screen.
            assertEquals(SecondScreenActivity.class, phone.current().getClass());
        } finally {
            // Runs even when an assertion fails, so a connected box device does not carry into
            // later tests.
            if (SetpManager.getSetpManager() != null)
                SetpManager.getSetpManager().disconnectStbDevice();
        }
    }

    @Test
    public void theHandleViewShowsTheLatestTweetWithTheHashtagAndOpensItsSearch() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        TwitterBrowser.open(phone, "app_internal://com.pelvatix.thebe/twitterhometimeline", "ann");
        phone.closeAll();
        // The tweet's hashtag matches the one derived from the event name "Hashtag Night".
        twitter.tweet("news_desk", "Who takes the crown tonight? #HashtagNight", 0);
        open(live("Hashtag Night"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return visible("Who takes the crown tonight? #HashtagNight");
            }
        });
        assertTrue(visible("@news_desk"));

        assertTrue(phone.tap("Who takes the crown tonight? #HashtagNight"));
        // Tapping the tweet opens a search list titled with the hashtag and containing the tweet.
        Activity search = TwitterBrowser.settle(phone);
        assertEquals(StatusListActivity.class, search.getClass());
        assertEquals("#HashtagNight", search.getTitle().toString());
        assertTrue(TwitterBrowser.texts(search).contains("Who takes the crown tonight? #HashtagNight"));
    }

    @Test
    public void withoutTwitterTheHandleViewShowsTheHashtagAndAsksForNoSignIn() throws Exception {
        open(live("Quiet Night"));
        assertTrue(visible("#QuietNight"));
        // Without a Twitter sign-in, the handle view shows only the hashtag: the sign-in control
        // stays GONE and no Twitter sign-in screen is ever opened.
        assertEquals(View.GONE, phone.current().findViewById(R.id.twitter_handle_auth).getVisibility());
        assertEquals(SecondScreenActivity.class, phone.current().getClass());
        assertFalse(phone.opened.contains(TwitterSolver.class));
    }

    @Test
    public void aNewLiveItemBringsItsPageForward() throws Exception {
        final SocialTvServer.Event show = live("Jump Night");
        final ViewPager pager = open(show);
        waitFor(connected(show));
        // Moves to the first page without animation, so the test can see the pager jump forward on
        // the next push.
        pager.setCurrentItem(0, false);
        phone.settle();

        StandIns.eventHost.push(show.id, "sh_text_command", new JSONObject().put("text", "Round two starts now!"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The push adds a fifth page, and the pager must move to it at index 4.
                return pager.getAdapter().getCount() == 5 && pager.getCurrentItem() == 4;
            }
        });
        assertTrue(visible("Round two starts now!"));
    }

    @Test
    public void aNewLiveItemBringsItsPageForwardAlsoWhenTheLinkNamedAnEarlierItem() throws Exception {
        final SocialTvServer.Event show = live("Link Night");
        EventHostServer.Item first = StandIns.eventHost.push(show.id, "sh_text_command", new JSONObject().put("text", "Doors open at eight"));
        TvFan.fetchCalendar(phone);
        // The deep link appends the pushed item's history id and id, naming an item that will be
        // older than the next push.
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(TvFan.eventLink(show.id) + "/" + first.historyId + "/" + first.atId())));
        phone.settle();
        final ViewPager pager = (ViewPager) phone.current().findViewById(R.id.ss_viewpager);
        waitFor(connected(show));
        // Four history pages plus the pushed item give five pages, with the pager on index 4.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(4, pager.getCurrentItem());

        StandIns.eventHost.push(show.id, "sh_text_command", new JSONObject().put("text", "Round two starts now!"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A later push must still move the pager to the new last page, index 5, even
                // though the link named an item.
                return pager.getAdapter().getCount() == 6 && pager.getCurrentItem() == 5;
            }
        });
        assertTrue(visible("Round two starts now!"));
    }

    @Test
    public void aPictureItemWithoutItsPictureShowsItsText() throws Exception {
        SocialTvServer.Event show = live("Stage Night");
        JSONObject picture = EventHostServer.picture("stage", "The stage is set");
        // A JSON null in "base" leaves the picture item without a picture; its text must still be
        // shown.
        picture.put("base", JSONObject.NULL);
        StandIns.eventHost.push(show.id, "sh_img", picture);
        open(show);
        waitFor(connected(show));

        assertTrue(visible("The stage is set"));
    }

    @Test
    public void anEventOpenedAgainKeepsItsItemsWhenItsHistoryCannotBeFetched() throws Exception {
        // The event starts in one hour, so it is upcoming; opening it shows its single pushed
        // item.
        SocialTvServer.Event show = StandIns.socialTv.addEvent(
                new SocialTvServer.Event("ev-soon-" + now, "Soon Show", now + 3600000L, now + 7200000L));
        StandIns.eventHost.push(show.id, "sh_text_command", new JSONObject().put("text", "Doors open at eight"));
        assertEquals(1, open(show).getAdapter().getCount());

        // Removing the event from the social TV server makes its history unfetchable, and both
        // later visits must still show the item kept from the first visit.
        StandIns.socialTv.removeEvent(show.id);
        // Two visits, so a visit that follows a failed fetch also keeps the item, not only the
        // first visit after the removal.
        for (int visit = 0; visit < 2; visit++) {
            phone.closeAll();
            phone.open(new Intent(Intent.ACTION_VIEW, TvFan.eventLink(show.id)));
            phone.settle();
        }
        assertEquals(1, ((ViewPager) phone.current().findViewById(R.id.ss_viewpager)).getAdapter().getCount());
        assertTrue(visible("Doors open at eight"));
    }

    @Test
    public void aRefusedJoinOffersToReconnect() throws Exception {
        SocialTvServer.Event show = live("Cancelled Night");
        TvFan.fetchCalendar(phone);
        // The calendar is fetched while the event still exists; the event is then dropped from the
        // server, so the join is refused.
        StandIns.socialTv.removeEvent(show.id);
        phone.open(new Intent(Intent.ACTION_VIEW, TvFan.eventLink(show.id)));
        phone.settle();

        TextView message = (TextView) Phone.dialogView().findViewById(android.R.id.message);
        assertEquals("Sorry, you have been disconnected. Would you like to reconnect?", message.getText().toString());
        // A refused join leaves no socket at the event host.
        assertTrue(StandIns.eventHost.sockets.connected(show.id).isEmpty());
    }

    private SocialTvServer.Event live(String name) {
        // The live window started 10 minutes ago and ends in 50 minutes; the id joins the name's
        // hash with now, so each event name in a test gets its own id.
        return StandIns.socialTv.addEvent(new SocialTvServer.Event("ev-" + name.hashCode() + "-" + now, name,
                now - 10 * 60000L, now + 50 * 60000L));
    }

    private ViewPager open(SocialTvServer.Event show) throws Exception {
        // The calendar is fetched before the event link is opened.
        TvFan.fetchCalendar(phone);
        phone.open(new Intent(Intent.ACTION_VIEW, TvFan.eventLink(show.id)));
        // settle returns the screen in front, which must be the event screen titled with the
        // event's name.
        Activity screen = phone.settle();
        assertEquals(SecondScreenActivity.class, screen.getClass());
        assertEquals(show.name, screen.getTitle().toString());
        return (ViewPager) screen.findViewById(R.id.ss_viewpager);
    }

    private Callable<Boolean> connected(final SocialTvServer.Event show) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold: a socket at the event host, and the exact toast text with its
                // trailing space; only the latest toast is checked.
                return !StandIns.eventHost.sockets.connected(show.id).isEmpty()
                        && "Connection Success ".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows 30 seconds of wall-clock time; the condition is tested first, so one already true
        // costs no sleep.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
            phone.settle();
        }
    }

    private boolean visible(String text) {
        return find(phone.current().getWindow().getDecorView(), text) != null;
    }

    /** The pager page (a direct child of the pager) that shows this text. */
    private View pageShowing(String text) {
        ViewPager pager = (ViewPager) phone.current().findViewById(R.id.ss_viewpager);
        // Only the direct children of the pager are checked, and those are the pages the pager has
        // created; if no created page shows the text, null is returned.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (find(pager.getChildAt(i), text) != null)
                return pager.getChildAt(i);
        return null;
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so text inside INVISIBLE or GONE
        // views is never found.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        // Matches the whole text exactly, not a substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        // Searches the children depth-first and in order, and the first match wins.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
