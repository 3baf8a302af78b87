/*
 * Robolectric tests drive the cards screen end to end. Each test signs a fresh user in, opens the
 * link through the dashboard, and waits for the cards task to leave TaskManager before it checks
 * the list, the stored Card rows and the started intents. Between steps, a test changes the server
 * side through StandIns.cards (adding cards or suspending the user) and then triggers a pull, a
 * push or a task request to see the effect. Helpers read the screen by walking visible TextViews
 * and read storage through Select queries ordered by cardIndex.
 */
package com.pelvatix.fios.lifeonfios.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.lifeonfios.jibe.FetchCardsUnit;
import com.pelvatix.fios.lifeonfios.model.Card;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.standin.CardsServer;
import com.pelvatix.standin.PersonaServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.thebe.util.AppTaskContract;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    private static final String LINK = "app_internal://com.pelvatix.thebe/lifeonfios";
    /**
     * A pull is expected to request this URI, not the plain task URI, so awaitTask must be given
     * this exact form to wait on the pull's fetch.
     */
    private static final Uri RELOAD = AppTaskContract.TASK_LIFEONFIOS_CARDS_URI.buildUpon().appendQueryParameter("reload", "true").build();
    /**
     * JUnit makes a new instance for each test, so this static counter gives each test the next
     * number; for example, the third test's user starts with "cards3-" followed by a suffix from 0
     * to 99999.
     */
    private static int users;

    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    /** The stand-in keeps its state for the whole run, so each test has its own user. */
    private final String user = "cards" + (++users) + "-" + System.nanoTime() % 100000;
    private PersonaServer.Device device;

    @Before
    public void signIn() throws Exception {
        device = BehindTheGates.signIn(phone, user);
        device.portrait = new String[][] { { "1" } };
    }

    @Test
    public void theLinkShowsTheUsersCardsInTheServersOrder() throws Exception {
        Activity cards = open(LINK);
        assertEquals(CardsActivity.class, cards.getClass());
        // A new user holds five cards, stored by cardIndex in the order the server sent them.
        assertEquals(5, list(cards).getAdapter().getCount());
        assertEquals(ids("bill", "order", "rewards", "checklist", "social"), storedIds());
        List<String> texts = texts(list(cards).getChildAt(0));
        assertTrue(texts.contains("Your bill is ready"));
        // The amount is read from the stored card rather than written into the test, so the check
        // follows whatever the server sent.
        assertTrue(texts.contains(content("bill", "BillingAmount")));
        assertTrue(texts.contains("Pay my bill"));
        // Compare withNoCardsAndNoServer…, where this message shows instead of the list.
        assertFalse(cards.findViewById(R.id.statusMsg).isShown());
    }

    @Test
    public void pullingTheListDownFetchesTheNewCardsAndStopsTheSpinner() throws Exception {
        Activity cards = open(LINK);
        // The card is added after the first fetch, so only the pull below can bring it in.
        StandIns.cards.addCard(user, "outage-" + user, "Billing").with("BillingText", "Service update in your area");
        pull(cards);
        // This is checked before awaiting the task, so it proves the pull itself showed the
        // spinner.
        assertTrue(spinner(cards).isShown());
        // Waiting on RELOAD, the URI a pull requests, rather than the plain URI.
        awaitTask(RELOAD);
        assertEquals(6, list(cards).getAdapter().getCount());
        // The new card is expected at the top of the list, at child 0.
        assertTrue(texts(list(cards).getChildAt(0)).contains("Service update in your area"));
        assertFalse(spinner(cards).isShown());
    }

    @Test
    public void aCardsActionsOpenTheirTargetsAndAnActedOnCardLeavesTheNextFetch() throws Exception {
        Activity cards = open(LINK);
        assertTrue(phone.tap("Get help with my order"));
        Intent help = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("app_internal://com.pelvatix.thebe/support"), help.getData());

        assertTrue(phone.tap("Pay my bill"));
        Intent page = shadowOf(phone.app).getNextStartedActivity();
        // The bill action leads to a page on the cards server rather than to an app screen.
        assertEquals("/cards/act", page.getData().getPath());
        assertEquals(0, TaskManager.getLastRunTime(phone.app, FetchCardsUnit.class, null));
        // Reading the page to its end completes the request, which the server counts as acting on
        // the bill card; the bill card is then absent from the next fetch.
        browse(page.getData());

        // the dashboard asks for the cards again when it comes back, without reload
        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_LIFEONFIOS_CARDS_URI);
        awaitTask(AppTaskContract.TASK_LIFEONFIOS_CARDS_URI);
        assertEquals(ids("order", "rewards", "checklist", "social"), storedIds());
        // The refetch updates the data without moving the user off the cards screen.
        assertEquals(cards, phone.current());
    }

    @Test
    public void aChecklistStepWithoutARewardsIconShowsAndALinkNoAppOpensLeavesTheCardsOpen() throws Exception {
        StandIns.cards.addCard(user, "setup-" + user, "CheckList").action("native", "CheckListAction", "market://details?id=com.pelvatix.router",
                "*CheckListTitle", "Get the router app", "CheckListIcon", CardsServer.BASE + "/img/todo.png");
        Activity cards = open(LINK);
        assertTrue(texts(list(cards).getChildAt(0)).contains("Get the router app"));
        // as on a device, a link no installed app handles is not opened
        shadowOf(phone.app).checkActivities(true);
        assertTrue(phone.tap("Get the router app"));
        assertEquals(cards, phone.settle());
    }

    @Test
    public void aDefaultCardShowsItsActionsInTheList() throws Exception {
        StandIns.cards.addCard(user, "plain-" + user, "Default");
        Activity cards = open(LINK);
        assertEquals(6, list(cards).getAdapter().getCount());
        assertTrue(texts(list(cards).getChildAt(0)).contains("Details"));
    }

    @Test
    public void aPushWithActionCode500RefreshesTheOpenCardsAndItsNotificationOpensThem() throws Exception {
        final Activity cards = open(LINK);
        StandIns.cards.addCard(user, "speed-" + user, "Rewards").with("RewardsTitle", "Your speed upgrade is ready");
        // Mimics a push message arriving with the app's category and a JSON payload whose "ac"
        // value is 500.
        phone.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.pelvatix.oxygen")
                .putExtra("payload", "{\"alert\":\"You have a new card\",\"ac\":\"500\",\"d\":\"\"}"));
        // the push service handles one intent at a time: a device registration still retrying
        // against an absent notification server holds the message back for a few seconds
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The count reaches 6 only once the speed card has been fetched and shown, which
                // proves the push triggered a refresh.
                return list(cards).getAdapter().getCount() == 6;
            }
        }, 30000));
        phone.settle();
        // The refresh happens in place, without the notification taking the user to another
        // screen.
        assertEquals(cards, phone.current());
        assertTrue(texts(list(cards).getChildAt(0)).contains("Your speed upgrade is ready"));

        NotificationManager tray = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification and reads the intent its tap would send.
        Intent tapped = shadowOf(shadowOf(tray).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Uri.parse("app://com.pelvatix.thebe/lifeonfios"), tapped.getData());
        assertTrue(tapped.getBooleanExtra("RefreshCards", false));
    }

    @Test
    public void aRefusedFetchKeepsTheStoredCardsAndStopsTheSpinner() throws Exception {
        Activity cards = open(LINK);
        // From here on, the server refuses this user's fetches with this message.
        StandIns.cards.suspend(user, "Account suspended");
        pull(cards);
        awaitTask(RELOAD);
        assertEquals(5, list(cards).getAdapter().getCount());
        assertEquals(ids("bill", "order", "rewards", "checklist", "social"), storedIds());
        assertFalse(spinner(cards).isShown());
        // Lifts the suspension so the server holds no refusal for this user afterwards.
        StandIns.cards.suspend(user, null);
    }

    @Test
    public void withNoCardsAndNoServerTheScreenSaysThereAreNoCards() throws Exception {
        // Sends this tile's fetches to port 1 on the local host, so the fetch stores no cards.
        device.tile("31").dataUrl = "http://127.0.0.1:1/cards";
        Activity cards = open(LINK);
        assertTrue(cards.findViewById(R.id.statusMsg).isShown());
        assertFalse(list(cards).isShown());
    }

    @Test
    public void theFirstUnexpiredCardsIntervalDecidesWhenTheCardsAreFetchedAgain() throws Exception {
        open(LINK);
        StandIns.cards.addCard(user, "late-" + user, "Billing");
        // 16 minutes on: past the bill card's 15 minute interval, within the 30 minute default
        phone.app.getSharedPreferences("JIBE_RUNTIMES", Context.MODE_PRIVATE).edit()
                .putLong(FetchCardsUnit.class.getName() + null, System.currentTimeMillis() - 16 * 60 * 1000).commit();
        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_LIFEONFIOS_CARDS_URI);
        awaitTask(AppTaskContract.TASK_LIFEONFIOS_CARDS_URI);
        // The late card is fetched and stored first, so the 16 minute gap was enough to allow a
        // fetch.
        assertEquals(ids("late", "bill", "order", "rewards", "checklist", "social"), storedIds());

        StandIns.cards.addCard(user, "later-" + user, "Billing");
        // This request comes right after the fetch above recorded its run, inside the interval, so
        // the "later" card is not fetched and the stored list is unchanged.
        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_LIFEONFIOS_CARDS_URI);
        awaitTask(AppTaskContract.TASK_LIFEONFIOS_CARDS_URI);
        assertEquals(ids("late", "bill", "order", "rewards", "checklist", "social"), storedIds());
    }

    /** Opens the dashboard, whose task stores the Messages tile, then the link, and waits for the cards task it starts. */
    private Activity open(String link) throws Exception {
        BehindTheGates.openDashboard(phone);
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        phone.settle();
        // Waits on the plain task URI, the one the link's screen starts.
        awaitTask(AppTaskContract.TASK_LIFEONFIOS_CARDS_URI);
        return phone.current();
    }

    private void awaitTask(final Uri task) throws Exception {
        assertTrue(task.toString(), phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The task counts as finished once TaskManager no longer knows it; if that takes
                // more than 20 seconds, the assertion fails with the URI as its message.
                return TaskManager.getTaskStatus(task) == TaskManager.STATUS_NOT_FOUND;
            }
        }, 20000));
        // Settling afterwards lets the screen show what the task stored before the caller asserts.
        phone.settle();
    }

    private static ListView list(Activity cards) {
        return (ListView) cards.findViewById(R.id.card_list_view);
    }

    private static View spinner(Activity cards) {
        // The spinner is looked for only among the direct children of R.id.layout.
        ViewGroup swipe = (ViewGroup) cards.findViewById(R.id.layout);
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i) instanceof ProgressBar)
                return swipe.getChildAt(i);
        // Returns null when there is no ProgressBar, so a caller's isShown would then throw.
        return null;
    }

    /** A finger drags the list down from near its top and lets go. */
    private static void pull(Activity activity) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {120, 160, 260, 420};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // All four events share the down time t and are 50 ms apart; x stays at 160 while y
            // goes from 120 to 420, a 300 pixel drag downwards.
            MotionEvent ev = MotionEvent.obtain(t, t + 50 * i, actions[i], 160, ys[i], 0);
            activity.dispatchTouchEvent(ev);
            // Returns the event to MotionEvent's pool once it has been dispatched.
            ev.recycle();
        }
    }

    /** What the browser does with the page the action opens. */
    private static void browse(Uri page) throws Exception {
        InputStream in = new URL(page.toString()).openStream();
        // Reads the body to its end so the request is fully served before the test goes on.
        while (in.read() != -1) {
        }
        in.close();
    }

    private String content(String card, String key) {
        for (Card c : new Select().from(Card.class).where("cardId = ?", card + "-" + user).<List<Card>>execute()) {
            // The card is inflated before getContent reads a key from it; the method returns the
            // first match, or null when no card has that id.
            c.inflate();
            return c.getContent(key).value;
        }
        return null;
    }

    private List<String> storedIds() {
        List<String> ids = new ArrayList<String>();
        // Ordering by cardIndex matches the order the list displays.
        for (Card card : new Select().from(Card.class).orderBy("cardIndex asc").<List<Card>>execute())
            ids.add(card.cardId);
        return ids;
    }

    private List<String> ids(String... cards) {
        List<String> ids = new ArrayList<String>();
        // For example, ids("bill") for user "cards1-42" gives "bill-cards1-42".
        for (String card : cards)
            ids.add(card + "-" + user);
        return ids;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        // collect returns quietly on null, so this assertion makes a missing list child fail
        // instead of yielding an empty list.
        assertNotNull(view);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Invisible or gone views are skipped together with their subtrees, so hidden text never
        // counts as shown.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
