package com.pelvatix.remote.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.thebe.util.AppSolver;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.remote.middleware.setp.SetpManager;
import com.pelvatix.remote.model.STBSelect;
import com.pelvatix.remote.ui.STBConnectFragment;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.SetTopBoxServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.StbProfileServer;
import com.pelvatix.thebe.util.AppTaskContract;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TuneChannelTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    /** What second screen registers before it asks for a tune (SecondScreenBaseFragment.onAttach). */
    private final TaskStatusListener secondScreen = new TaskStatusListener() {
    };

    @Before
    public void onTheHomeWifi() {
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TaskManager.registerListener(AppTaskContract.TASK_SOCIALTV_TUNE_TV_CHANNEL, secondScreen);
    }

    @After
    public void disconnect() {
        TaskManager.unregisterListener(secondScreen);
        if (SetpManager.getSetpManager() != null)
            SetpManager.getSetpManager().disconnectStbDevice();
    }

    private static Uri tune(String sd, String hd) {
        return AppTaskContract.TASK_SOCIALTV_TUNE_TV_CHANNEL.buildUpon()
                .appendQueryParameter(RemoteTaskContract.ARG_CHANNEL_NUMBER_KEY, sd)
                .appendQueryParameter(RemoteTaskContract.ARG_HDCHANNEL_NUMBER_KEY, hd).build();
    }

    static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private boolean until(Callable<Boolean> done) throws Exception {
        return phone.pump.runUntil(done, 30000);
    }

    /** Asks for a tune as second screen's activity does (in the foreground) and waits for the box picker. */
    private void requestTune(String sd, String hd) throws Exception {
        TaskManager.requestTaskExecution(phone.app, tune(sd, hd), true);
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(phone.app).peekNextStartedActivity() != null;
            }
        }));
        phone.settle();
    }

    @Test
    public void tuneAsksForABoxConnectsToItAndKeysTheChannelIn() throws Exception {
        SignedIn.as(phone.app, "tuner", "pw");
        final StbProfileServer.Box bedroom = StandIns.stbProfiles.boxes("tuner").get(1);
        final SetTopBoxServer.Box box = StandIns.setTopBoxes.box(bedroom.stbId);

        requestTune("123", "623");
        assertTrue(phone.tap("Connect"));
        phone.settle();
        assertEquals("Please select a Set Top Box to connect.", dialogMessage());
        assertTrue(phone.tap("OK"));
        assertTrue(phone.tap("Living Room"));
        assertTrue(phone.tap("Bedroom"));
        assertTrue(phone.tap("Connect"));
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return box.channels.contains(123);
            }
        }));
        assertEquals(Arrays.asList(0x22, 0x23, 0x24, 0x0D), box.keys);
        assertEquals("tuner", StandIns.stbProfiles.asked.get(StandIns.stbProfiles.asked.size() - 1));
        assertEquals(bedroom.stbId, STBSelect.getSTBSelectData().connectedSTBId);
        assertTrue(box.connected);
    }

    @Test
    public void anHdBoxGetsTheHdNumberAndTheDashboardMenuDisconnectsIt() throws Exception {
        SignedIn.as(phone.app, "hdviewer", "pw");
        final SetTopBoxServer.Box box = StandIns.setTopBoxes.box(StandIns.stbProfiles.boxes("hdviewer").get(0).stbId);
        requestTune("7", "507");
        assertTrue(phone.tap("Living Room"));
        assertTrue(phone.tap("Connect"));
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return box.channels.contains(507);
            }
        }));
        assertTrue(STBSelect.getSTBSelectData().hdType);

        PersonaActivity dashboard = Robolectric.buildActivity(PersonaActivity.class).get();
        dashboard.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id._menuDisconnect)));
        assertEquals("The SetTopBox has been disconnected. Pls test again.", dialogMessage());
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return !box.connected;
            }
        }));
        dashboard.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id._menuDisconnect)));
        assertEquals("There is no connected SetTopBox. Pls tune TV.", dialogMessage());
    }

    @Test
    public void withoutWifiOrWithTheBoxOffTheConnectFailsWithAnAlert() throws Exception {
        SignedIn.as(phone.app, "unlucky", "pw");
        String bedroom = StandIns.stbProfiles.boxes("unlucky").get(1).stbId;
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        requestTune("123", "");
        assertTrue(phone.tap("Bedroom"));
        assertTrue(phone.tap("Connect"));
        assertTrue(dialogMessage().startsWith("This feature requires WiFi access"));
        assertTrue(phone.tap("OK"));

        onTheHomeWifi();
        StandIns.setTopBoxes.poweredOff.add(bedroom);
        try {
            assertTrue(phone.tap("Connect"));
            assertTrue(until(new Callable<Boolean>() {
                public Boolean call() {
                    return dialogMessage().startsWith("The connection to STB has failed.");
                }
            }));
        } finally {
            StandIns.setTopBoxes.poweredOff.remove(bedroom);
        }
        assertEquals(AppSolver.class, phone.current().getClass());
        assertTrue(StandIns.setTopBoxes.box(bedroom).keys.isEmpty());
        assertEquals(null, STBSelect.getSTBSelectData());
        phone.current().onBackPressed(); // the user gives up: the tune is canceled
        phone.settle();
        assertEquals(null, phone.current());
    }
}
