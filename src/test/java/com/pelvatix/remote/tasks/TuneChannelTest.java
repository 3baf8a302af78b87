package com.pelvatix.remote.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.pelvatix.host.Phone;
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
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void tuneAsksForABoxConnectsToItAndKeysTheChannelIn() throws Exception {
        SignedIn.as(phone.app, "tuner", "pw");
        final StbProfileServer.Box bedroom = StandIns.stbProfiles.boxes("tuner").get(1);
        final SetTopBoxServer.Box box = StandIns.setTopBoxes.box(bedroom.stbId);

        // as from second screen's activity (SecondScreenBaseFragment.launchTuneToTV): in the foreground
        TaskManager.requestTaskExecution(phone.app, tune("123", "623"), true);
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(phone.app).peekNextStartedActivity() != null;
            }
        }));
        phone.settle();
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
        assertEquals(Arrays.asList("tuner"), StandIns.stbProfiles.asked);
        assertEquals(bedroom.stbId, STBSelect.getSTBSelectData().connectedSTBId);
        assertTrue(box.connected);
    }
}
