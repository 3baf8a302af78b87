/*
 * Checks how the set-top box list stored in the local SetTopBox table follows the server's box
 * profiles for a signed-in user. Two tests trigger tasks through TaskManager and wait, via
 * phone.pump, for the table to reach a given size. The third calls STBProfileUnit directly to
 * check that a profile answer without boxes keeps the stored list. It also checks where the unit's
 * seven-minute refresh limit lies.
 */
package com.pelvatix.remote.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.remote.helper.STBListParser;
import com.pelvatix.remote.model.SetTopBox;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.StbProfileServer;
import com.pelvatix.thebe.util.AppTaskContract;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoxProfileTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    /**
     * Passes the condition to phone.pump.runUntil with a limit of 30000 and returns its result;
     * callers assert it, so a condition never met fails the test.
     */
    private boolean until(Callable<Boolean> done) throws Exception {
        return phone.pump.runUntil(done, 30000);
    }

    @Test
    public void trendingRefreshesTheBoxList() throws Exception {
        SignedIn.as(phone.app, "watcher", "pw");
        // The profile starts with two boxes, so adding Den makes the three the wait below looks
        // for.
        StandIns.stbProfiles.add("watcher", "Den", "VMS1100");
        final List<StbProfileServer.Box> boxes = StandIns.stbProfiles.boxes("watcher");

        // The trending task fetches the profile here; the asked check below shows the user's boxes
        // were requested.
        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_SOCIALTV_TRENDING_URI);
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return SetTopBox.getSTBListFromDB().size() == 3;
            }
        }));
        assertTrue(StandIns.stbProfiles.asked.contains("watcher"));
        List<SetTopBox> stored = SetTopBox.getSTBListFromDB();
        // Index 2 is Den in both lists, so the stored order follows the server's order, and the
        // VMS1100 model makes Den an HD box.
        assertEquals("Den", stored.get(2).displayName);
        assertEquals(boxes.get(2).stbId, stored.get(2).stbId);
        assertTrue(stored.get(2).checkHDType());
        assertEquals("NonDVR", stored.get(1).modelType);
        assertEquals(-300, stored.get(0).timeOffset);
    }

    @Test
    public void signingOutForgetsTheBoxes() throws Exception {
        SignedIn.as(phone.app, "leaver", "pw");
        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_SOCIALTV_TRENDING_URI);
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                // Two boxes is the starting profile of a user with nothing added.
                return SetTopBox.getSTBListFromDB().size() == 2;
            }
        }));

        // Sign-out must clear the parser's cached list to null and empty the table; the default
        // box then has an empty region id.
        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_ON_USER_SIGNOUT);
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return STBListParser.getSTBList() == null;
            }
        }));
        assertTrue(new Select().from(SetTopBox.class).execute().isEmpty());
        assertEquals("", SetTopBox.getDefaultSetTopBox().regionId);
    }

    @Test
    public void aProfileAnswerWithoutBoxesLeavesTheStoredListAndTheListIsAskedForEverySevenMinutes() throws Exception {
        SignedIn.as(phone.app, "keeper", "pw");
        STBProfileUnit unit = new STBProfileUnit();
        // The first run stores the two-box profile and sets a default box.
        unit.doWork(phone.app, AppTaskContract.TASK_SOCIALTV_TUNE_TV_CHANNEL, null);
        String first = SetTopBox.getDefaultSetTopBox().stbId;
        // Emptying the server list gives the second run an answer without boxes, yet the two
        // stored boxes and the default stay.
        StandIns.stbProfiles.boxes("keeper").clear();
        unit.doWork(phone.app, AppTaskContract.TASK_SOCIALTV_TUNE_TV_CHANNEL, null);
        assertEquals(2, SetTopBox.getSTBListFromDB().size());
        assertEquals(first, SetTopBox.getDefaultSetTopBox().stbId);
        // At exactly seven minutes (420000 ms) the fourth argument gives false and 420001 gives
        // true, so a refresh needs strictly more than seven minutes.
        assertTrue(!unit.shouldDoWork(phone.app, null, null, 420000L) && unit.shouldDoWork(phone.app, null, null, 420001L));
    }
}
