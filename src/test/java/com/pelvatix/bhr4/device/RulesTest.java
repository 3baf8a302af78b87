/*
 * Drives the parental control rule screens through the RouterHome helpers under Robolectric, then
 * checks the result both on screen and in the rule records read back through router(). Each test
 * starts from the dashboard that setUp opens and taps through to the rule list, acting by text
 * label or view id. Saves and deletes run inside tapWhileTask or whileTask with TASK_RULES, and
 * the tests read router state only after those calls return. The schedule dialog is filled through
 * tickDay and pickTime before its done button is clicked.
 */
package com.pelvatix.bhr4.device;

import static com.pelvatix.bhr4.RouterHome.dashboard;
import static com.pelvatix.bhr4.RouterHome.dialog;
import static com.pelvatix.bhr4.RouterHome.menu;
import static com.pelvatix.bhr4.RouterHome.pickTime;
import static com.pelvatix.bhr4.RouterHome.router;
import static com.pelvatix.bhr4.RouterHome.tap;
import static com.pelvatix.bhr4.RouterHome.text;
import static com.pelvatix.bhr4.RouterHome.texts;
import static com.pelvatix.bhr4.RouterHome.type;
import static com.pelvatix.bhr4.RouterHome.view;
import static com.pelvatix.bhr4.RouterHome.whileTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.RouterHome;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.standin.RouterServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // Built anew before each test from the Robolectric application, then put on the dashboard
        // where every test's first tap starts.
        phone = RouterHome.phone(RuntimeEnvironment.getApplication());
        dashboard(phone);
    }

    /** Ticks a day in the schedule dialog showing now. */
    private static void tickDay(String day) {
        // Walks every row of the days list in the dialog and clicks the checkbox of each row whose
        // text1 equals day exactly. Rows without a text1 are skipped, and a day that matches no
        // row clicks nothing, so a misspelt day leaves the schedule unchanged without any error.
        View rows = dialog().findViewById(R.id.days);
        for (int i = 0; i < ((android.view.ViewGroup) rows).getChildCount(); i++) {
            View row = ((android.view.ViewGroup) rows).getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.text1);
            if (name != null && name.getText().toString().equals(day))
                row.findViewById(R.id.checkBox).performClick();
        }
    }

    @Test
    public void aRuleIsAddedWithSitesKeywordsAndASchedule() throws Exception {
        tap(phone, "Parental Control Rules");
        Activity main = menu(phone, R.id.menu_add);

        // Saving before a name is typed must be refused with the toast below, and this is checked
        // before any field is filled.
        tap(phone, "Save");
        assertEquals("Rule name is required", ShadowToast.getTextOfLatestToast());

        type(main, R.id.name, "Homework");
        type(main, R.id.description, "No games before dinner");
        view(main, R.id.access_block).performClick();
        type(main, R.id.newRestriction, "games");
        tap(phone, "Add");
        type(main, R.id.newRestriction, "videos.example.com");
        tap(phone, "Add");
        tap(phone, "Add Schedule");
        tickDay("Saturday");
        dialog().findViewById(R.id.startTime).performClick();
        pickTime(9, 0);
        dialog().findViewById(R.id.endTime).performClick();
        pickTime(11, 30);
        dialog().findViewById(R.id.done).performClick();
        phone.settle();
        // The first three text1 rows are the two restrictions in the order they were added,
        // followed by the schedule summary built from the picked 9:00 and 11:30 times.
        assertEquals(Arrays.asList("games", "videos.example.com", "9:00 AM-11:30 AM on Saturday"), texts(main.getWindow().getDecorView(), R.id.text1).subList(0, 3));
        RouterHome.tapWhileTask(phone, Bhr4Contracts.TASK_RULES, "Save");

        JsonObject rule = router().find(RouterServer.RULES, "name", "Homework");
        assertEquals("No games before dinner", rule.get("description").getAsString());
        // Clicking access_block is expected to store accessType 0.
        assertEquals(0, rule.get("accessType").getAsInt());
        // Each restriction keeps its add order, and the keyword is saved as type 1 while the host
        // name is saved as type 0.
        assertEquals("[{\"value\":\"games\",\"type\":1},{\"value\":\"videos.example.com\",\"type\":0}]", rule.getAsJsonArray("accessItems").toString());
        // Saturday ticked in the dialog is stored as day 5, which puts Monday at 0. Times are
        // stored as a 24-hour hour with the minutes in a separate field.
        assertEquals("{\"daysOfTheWeek\":[5],\"hourRanges\":[{\"startTimeHour\":9,\"startTimeMinute\":0,\"endTimeHour\":11,\"endTimeMinute\":30}]}",
                rule.getAsJsonObject("schedule").getAsJsonArray("timeSegments").get(0).toString());
        assertTrue(texts(phone.current().findViewById(android.R.id.list), R.id.text1).contains("Homework"));
    }

    @Test
    public void aTimePickedOnTheSimpleRuleScreenIsShownThere() throws Exception {
        tap(phone, "Parental Control Rules");
        FragmentActivity main = (FragmentActivity) menu(phone, R.id.menu_add);
        // The fragment is added by hand over the add screen's content, so its own time field can
        // be tested apart from the schedule dialog.
        RuleSimpleFragment simple = new RuleSimpleFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, simple).commit();
        phone.settle();
        simple.getView().findViewById(R.id.startTime).performClick();
        pickTime(9, 30);
        // A picked 9:30 shows as 9:30 AM on the field itself.
        assertEquals("9:30 AM", ((TextView) simple.getView().findViewById(R.id.startTime)).getText().toString());
    }

    @Test
    public void aRuleIsEditedAndDeletedFromItsDetail() throws Exception {
        tap(phone, "Parental Control Rules");
        Activity main = tap(phone, "Bedtime");
        assertEquals("Block all internet access", text(main, R.id.access));
        assertEquals("Active 9:00 PM-6:00 AM on Monday, Tuesday, Wednesday, Thursday, Sunday", text(main, R.id.schedule));

        menu(phone, R.id.menu_edit);
        type(main, R.id.description, "Lights out at nine");
        RouterHome.tapWhileTask(phone, Bhr4Contracts.TASK_RULES, "Save");
        assertEquals("Lights out at nine", router().find(RouterServer.RULES, "name", "Bedtime").get("description").getAsString());
        // The open detail shows the new description after the save, without being reopened.
        assertEquals("Lights out at nine", text(main, R.id.description));

        // The delete menu item is clicked inside whileTask, and the router record and the list
        // found in main are checked only after that call returns.
        whileTask(phone, Bhr4Contracts.TASK_RULES, new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return menu(phone, R.id.menu_delete);
            }
        });
        assertNull(router().find(RouterServer.RULES, "name", "Bedtime"));
        assertTrue(texts(main.findViewById(android.R.id.list), R.id.text1).isEmpty());
    }

    @Test
    public void aRuleRemovedOnTheRouterLeavesItsOpenDetailStanding() throws Exception {
        tap(phone, "Parental Control Rules");
        Activity main = tap(phone, "Bedtime");
        // The rule is deleted directly on the router by its pathID while its detail screen is
        // open, bypassing the app.
        router().delete(RouterServer.RULES, router().find(RouterServer.RULES, "name", "Bedtime").get("pathID").getAsString());

        whileTask(phone, Bhr4Contracts.TASK_RULES, new Callable<Void>() {
            @Override
            public Void call() {
                // A refresh of the rules task is requested directly, and the open detail must
                // still show the removed rule's name afterwards.
                TaskManager.requestTaskExecution(phone.app, Bhr4Contracts.TASK_RULES);
                return null;
            }
        });
        assertEquals("Bedtime", text(main, R.id.name));
    }
}
