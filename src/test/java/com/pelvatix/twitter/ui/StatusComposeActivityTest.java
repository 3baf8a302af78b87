/*
 * Tests of the compose screen, which is reached by the compose link, by replying from a tweet's
 * detail screen, or by TwitterUtils.sendTweet with a text and a link. Each test types into the
 * message field, taps send through the send helper, and then checks the toast, whether the screen
 * is finishing, and the tweets the TwitterServer holds for ann, reading index 0 as the tweet just
 * sent. Attachments arrive either from a picker result or from a photo link that is downloaded. A
 * video link is instead shortened through StandIns.misc.bitly, and when that refuses, the long
 * link goes into the text. The last tests cover refusals on the phone and on the server, and the
 * text surviving a recreate.
 */
package com.pelvatix.twitter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.TwitterServer;
import com.pelvatix.twitter.TwitterBrowser;
import com.pelvatix.twitter.util.TwitterUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusComposeActivityTest {
    private static final String COMPOSE = "app_internal://com.pelvatix.thebe/twittercompose";
    private static final String HOME = "app_internal://com.pelvatix.thebe/twitterhometimeline";
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void closeTheApp() {
        phone.closeAll();
    }

    private static EditText message(Activity compose) {
        // The message field's id comes from com.pelvatix.sso.R, not the oxygen R used for the
        // other ids in this class.
        return (EditText) compose.findViewById(com.pelvatix.sso.R.id.text3);
    }

    /**
     * Clicks the send action and settles; callers mostly keep using their own compose reference
     * rather than the returned activity.
     */
    private Activity send(Activity compose) throws Exception {
        compose.findViewById(R.id.action_send).performClick();
        return TwitterBrowser.settle(phone);
    }

    /**
     * Reads the whole response of a URL into memory; it supplies both the file to attach and the
     * bytes the server is expected to store.
     */
    private static byte[] download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop; with a non-empty buffer
        // it does not return 0.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void aNewTweetIsSentAsTheSignedInAccount() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity compose = TwitterBrowser.open(phone, COMPOSE, "ann");
        assertEquals(StatusComposeActivity.class, compose.getClass());
        // The compose screen labels the sending account as "@ann".
        assertTrue(TwitterBrowser.texts(compose).contains("@ann"));
        message(compose).setText("Popcorn ready for #GameNight");
        send(compose);
        assertTrue(compose.isFinishing());
        assertEquals("Tweet Sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Popcorn ready for #GameNight", twitter.tweetsBy("ann").get(0).text);
    }

    @Test
    public void aReplyNamesTheAuthorAndIsSentInReplyToTheTweet() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity home = TwitterBrowser.open(phone, HOME, "ann");
        ((ListView) home.findViewById(R.id.listView)).getChildAt(2).performClick();
        Activity detail = TwitterBrowser.settle(phone);
        detail.findViewById(R.id.action_reply).performClick();
        Activity compose = TwitterBrowser.settle(phone);
        assertEquals(StatusComposeActivity.class, compose.getClass());
        assertTrue(TwitterBrowser.texts(compose).contains("@news_desk"));
        // append, not setText, keeps the prefilled mention; the result "@news_desk stay dry!"
        // shows the prefill is "@news_desk " with a trailing space.
        message(compose).append("stay dry!");
        send(compose);
        assertEquals("Tweet Reply Sent", ShadowToast.getTextOfLatestToast());
        TwitterServer.Tweet reply = twitter.tweetsBy("ann").get(0);
        assertEquals("@news_desk stay dry!", reply.text);
        // The reply must point at the second of news_desk's tweets as the server lists them, which
        // is the one tapped.
        assertEquals(twitter.tweetsBy("news_desk").get(1).id, reply.inReplyTo);
    }

    @Test
    public void aPickedPictureIsSentWithTheTweet() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity compose = TwitterBrowser.open(phone, COMPOSE, "ann");
        byte[] picture = download(TwitterServer.BASE + "/images/photo/sofa.png");
        // The picture is written into the app's files dir so the picker result can hand it back as
        // a file URI.
        File file = new File(phone.app.getFilesDir(), "sofa.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(picture);
        out.close();
        compose.findViewById(R.id.tweet_attach).performClick();
        // Tapping attach starts a chooser for a result; the test answers it with RESULT_OK and the
        // file URI, as a picker would.
        Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The chosen file's name is shown on the compose screen.
        assertTrue(TwitterBrowser.texts(compose).contains("sofa.png"));
        message(compose).setText("Movie night setup");
        send(compose);
        TwitterServer.Tweet sent = twitter.tweetsBy("ann").get(0);
        assertEquals("Movie night setup", sent.text);
        assertArrayEquals(picture, twitter.mediaOf(sent));
    }

    @Test
    public void aPhotoLinkIsDownloadedAndSentAsTheTweetsPicture() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        String photo = TwitterServer.BASE + "/images/photo/finale.png";
        // The photo link does not appear in the text; the compose screen gets "Finale tonight"
        // followed by a newline and a space, and the photo is sent as media.
        TwitterUtils.sendTweet(TwitterBrowser.open(phone, HOME, "ann"), "Finale tonight", photo);
        Activity compose = TwitterBrowser.settle(phone);
        assertEquals("Finale tonight\n ", message(compose).getText().toString());
        send(compose);
        assertArrayEquals(download(photo), twitter.mediaOf(twitter.tweetsBy("ann").get(0)));
    }

    @Test
    public void aVideoLinkIsShortenedThroughBitlyIntoTheText() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        String video = "http://127.0.0.1:18019/media/finale-trailer.mp4";
        TwitterUtils.sendTweet(TwitterBrowser.open(phone, HOME, "ann"), "Trailer", video);
        Activity compose = TwitterBrowser.settle(phone);
        String text = message(compose).getText().toString();
        // The text has the form "Trailer\n <short> ", so the short link runs from the first "http"
        // to just before the trailing space.
        String shortUrl = text.substring(text.indexOf("http"), text.length() - 1);
        assertEquals(video, StandIns.misc.bitly.longUrlOf(shortUrl));
        assertEquals("Trailer\n " + shortUrl + " ", text);
        send(compose);
        assertEquals(text, twitter.tweetsBy("ann").get(0).text);
        // A video link goes only into the text; no media is attached.
        assertNull(twitter.tweetsBy("ann").get(0).mediaUrl);
    }

    @Test
    public void whenBitlyRefusesTheLongLinkGoesIntoTheText() throws Exception {
        TwitterBrowser.twitter();
        // With the "local" access token removed, the bitly registry refuses to shorten; finally
        // puts it back so later tests see it again.
        StandIns.misc.bitly.accessTokens.remove("local");
        try {
            String video = "http://127.0.0.1:18019/media/finale-trailer.mp4";
            TwitterUtils.sendTweet(TwitterBrowser.open(phone, HOME, "ann"), "Trailer", video);
            Activity compose = TwitterBrowser.settle(phone);
            assertEquals("Trailer\n " + video + " ", message(compose).getText().toString());
        } finally {
            StandIns.misc.bitly.accessTokens.add("local");
        }
    }

    @Test
    public void anEmptyOrTooLongTweetIsRefusedOnThePhone() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity compose = TwitterBrowser.open(phone, COMPOSE, "ann");
        int tweets = twitter.tweetsBy("ann").size();
        send(compose);
        // The expected empty-text toast ends with a space, matching the message exactly as shown.
        assertEquals("Tweet text is empty ", ShadowToast.getTextOfLatestToast());
        // new char[141] is 141 NUL characters, each replaced by 'x', one more than the 140 limit.
        message(compose).setText(new String(new char[141]).replace('\0', 'x'));
        send(compose);
        assertEquals("Tweet text has exceeded the 140 character limit. Please reduce the number of characters.", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
        // Neither attempt reached the server, since ann's tweet count is unchanged.
        assertEquals(tweets, twitter.tweetsBy("ann").size());
    }

    @Test
    public void aTweetTheServerRefusesKeepsTheScreenAndItsText() throws Exception {
        TwitterBrowser.twitter();
        Activity compose = TwitterBrowser.open(phone, COMPOSE, "ann");
        // The same text is the oldest home-timeline row in StatusListActivityTest; the server
        // refuses this send.
        message(compose).setText("Hello from my new phone!");
        send(compose);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tweet could not be sent"));
        assertFalse(compose.isFinishing());
        assertEquals("Hello from my new phone!", message(compose).getText().toString());
    }

    @Test
    public void theTypedTextStaysWhenTheScreenTurns() throws Exception {
        TwitterBrowser.twitter();
        TwitterBrowser.open(phone, COMPOSE, "ann");
        // A separate compose activity is built and set up through a controller so that recreate()
        // can be called on it; the open call before it signs ann in.
        ActivityController<StatusComposeActivity> turning = Robolectric
                .buildActivity(StatusComposeActivity.class, new Intent(phone.app, StatusComposeActivity.class)).setup();
        try {
            message(turning.get()).setText("Halftime snacks");
            // recreate destroys and rebuilds the activity, so the typed text must pass through its
            // saved instance state.
            turning.recreate();
            TwitterBrowser.settle(phone);
            assertEquals("Halftime snacks", message(turning.get()).getText().toString());
        } finally {
            // The controller's activity is paused, stopped and destroyed in finally, whatever the
            // assertions do.
            turning.pause().stop().destroy();
        }
    }
}
