/*
 * Drives Tune to TV for a signed-in TvFan on Wi-Fi. A helper adds a live event, opens its second
 * screen and taps Tune to TV to reach the AppSolver box picker. Each test then taps a box name and
 * Connect and watches that box's channels, connection and keys through StandIns.setTopBoxes.
 * Asynchronous results are awaited with until over phone.pump, and alert texts come from the
 * latest alert dialog. network switches the reported connection between Wi-Fi and mobile, and
 * teardown disconnects any box and EventManager so no connection outlasts a test.
 */
package com.pelvatix.remote.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.thebe.util.AppSolver;
import com.pelvatix.remote.middleware.setp.SetpManager;
import com.pelvatix.remote.model.STBSelect;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.ui.SecondScreenActivity;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.socialtv.TvFan;
import com.pelvatix.standin.SetTopBoxServer;
import com.pelvatix.standin.SocialTvServer;
import com.pelvatix.standin.StbProfileServer;
import com.pelvatix.standin.StandIns;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class TuneChannelTest {
    private Phone phone;

    @Before
    public void onTheHomeWifi() throws Exception {
        phone = TvFan.signedIn();
        // Every test starts on Wi-Fi; the third test switches to mobile to get the Wi-Fi alert.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void disconnect() {
        // The null check lets teardown run when no SetpManager exists.
        if (SetpManager.getSetpManager() != null)
            SetpManager.getSetpManager().disconnectStbDevice();
        phone.closeAll();
        EventManager.disconnectAllNow();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected, available network of the given type with subtype 0; the Connect
        // step's Wi-Fi check reads this.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static String dialogMessage() {
        // String.valueOf turns a null message into the text "null" instead of throwing, so a wait
        // that calls startsWith on it does not fail on null.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private boolean until(Callable<Boolean> done) throws Exception {
        // Hands the condition to phone.pump.runUntil with a 30000 limit; callers assert the
        // result.
        return phone.pump.runUntil(done, 30000);
    }

    /** Opens a live event's second screen and taps Tune to TV, which opens the box picker. */
    private SocialTvServer.Event tuneFromSecondScreen() throws Exception {
        // The event began 600000 ms (10 minutes) ago and ends in 3000000 ms (50 minutes), so it is
        // live now.
        long now = System.currentTimeMillis();
        SocialTvServer.Event show = StandIns.socialTv.addEvent(
                new SocialTvServer.Event("ev-tune-" + now, "Tune In", now - 600000L, now + 3000000L));
        TvFan.fetchCalendar(phone);
        phone.open(new Intent(Intent.ACTION_VIEW, TvFan.eventLink(show.id)));
        assertEquals(SecondScreenActivity.class, phone.settle().getClass());
        assertTrue(phone.tap("Tune to TV"));
        assertEquals(AppSolver.class, phone.settle().getClass());
        return show;
    }

    @Test
    public void anHdBoxGetsTheHdNumberAndTheDashboardMenuDisconnectsIt() throws Exception {
        // The box is looked up by the first profile box's id before tuning, so its received
        // channels can be watched.
        final SetTopBoxServer.Box box = StandIns.setTopBoxes.box(StandIns.stbProfiles.boxes("tvfan").get(0).stbId);
        final SocialTvServer.Event show = tuneFromSecondScreen();
        assertTrue(phone.tap("Living Room"));
        assertTrue(phone.tap("Connect"));
        // An HD box must receive the event's hdChannel, parsed from its string form.
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return box.channels.contains(Integer.parseInt(show.hdChannel));
            }
        }));

        BehindTheGates.openDashboard(phone);
        // The first Disconnect from the dashboard menu reports the box disconnected and the box
        // then drops its connection; a second one finds no box connected.
        assertTrue(shadowOf(phone.current()).clickMenuItem(R.id._menuDisconnect));
        assertEquals("The SetTopBox has been disconnected. Pls test again.", dialogMessage());
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return !box.connected;
            }
        }));
        assertTrue(shadowOf(phone.current()).clickMenuItem(R.id._menuDisconnect));
        assertEquals("There is no connected SetTopBox. Pls tune TV.", dialogMessage());
    }

    @Test
    public void aBoxWithoutAModelGetsTheStandardNumber() throws Exception {
        // Den is added with an empty model, which takes the standard-channel path.
        StbProfileServer.Box den = StandIns.stbProfiles.add("tvfan", "Den", "");
        try {
            // Running STBProfileUnit directly stores Den locally before the picker opens, so Den
            // can be tapped there.
            new STBProfileUnit().doWork(phone.app, AppTaskContract.TASK_SOCIALTV_TUNE_TV_CHANNEL, null);
            final SetTopBoxServer.Box box = StandIns.setTopBoxes.box(den.stbId);
            final SocialTvServer.Event show = tuneFromSecondScreen();
            assertTrue(phone.tap("Den"));
            assertTrue(phone.tap("Connect"));
            assertTrue(until(new Callable<Boolean>() {
                public Boolean call() {
                    return !box.channels.isEmpty();
                }
            }));
            // A box without a model gets show.channel, the standard number, as its first channel.
            assertEquals(Integer.parseInt(show.channel), (int) box.channels.get(0));
        } finally {
            // Removes Den from the profile even when an assertion fails, leaving the profile list
            // as it was.
            StandIns.stbProfiles.boxes("tvfan").remove(den);
        }
    }

    @Test
    public void withoutWifiOrWithTheBoxOffTheConnectFailsWithAnAlert() throws Exception {
        String bedroom = StandIns.stbProfiles.boxes("tvfan").get(1).stbId;
        // On mobile data, the Wi-Fi alert appears at Connect with no wait.
        network(ConnectivityManager.TYPE_MOBILE);
        tuneFromSecondScreen();
        assertTrue(phone.tap("Bedroom"));
        assertTrue(phone.tap("Connect"));
        assertTrue(dialogMessage().startsWith("This feature requires WiFi access"));
        assertTrue(phone.tap("OK"));

        network(ConnectivityManager.TYPE_WIFI);
        // With Wi-Fi back, a powered-off Bedroom makes the connect attempt itself fail.
        StandIns.setTopBoxes.poweredOff.add(bedroom);
        try {
            assertTrue(phone.tap("Connect"));
            assertTrue(until(new Callable<Boolean>() {
                public Boolean call() {
                    return dialogMessage().startsWith("The connection to STB has failed.");
                }
            }));
        } finally {
            // Takes the box off the powered-off set even when the wait fails.
            StandIns.setTopBoxes.poweredOff.remove(bedroom);
        }
        // After the failure the picker stays open, no key reached the box and no box selection was
        // kept.
        assertEquals(AppSolver.class, phone.current().getClass());
        assertTrue(StandIns.setTopBoxes.box(bedroom).keys.isEmpty());
        assertEquals(null, STBSelect.getSTBSelectData());
        phone.current().onBackPressed(); // the user gives up: the tune is canceled
        assertEquals(SecondScreenActivity.class, phone.settle().getClass());
    }
}
