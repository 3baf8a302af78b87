/*
 * Checks that a task whose only unit throws SolvableException is handed to a solver instead of
 * finishing. Setup registers a task service and a solver activity with the shadow package manager,
 * so the implicit task intent and the solve intent both resolve. The run helper registers a status
 * listener, requests the task, and lets ServicePump start the recorded service and idle the main
 * looper until the wanted status arrives. The test then waits for the tray entry and checks its
 * title.
 */
package com.pelvatix.jibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.host.ServicePump;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TaskFrameworkTest {
    static final String AUTHORITY = "com.pelvatix.jibetest";

    /**
     * Registers a single task, the solve path under the test authority, made of one SolveUnit.
     */
    public static class TestService extends TaskServiceMultithreaded {
        @Override
        protected void onRegister(UriLocator<Task> locator) {
            locator.add(Uri.parse("task://" + AUTHORITY + "/solve"), new Task(new SolveUnit()));
        }
    }

    /**
     * Fails on every run with a SolvableException, so the task can only end up in the solving
     * path.
     */
    static class SolveUnit extends BaseTaskUnit {
        @Override
        public void doWork(Context context, Uri uri, Bundle extras) {
            throw new SolvableException("Fix me", "The user can fix this", null);
        }
    }

    /**
     * Keeps each status it hears, in order of arrival, for run() and the test to inspect.
     */
    static class Recorder extends TaskStatusListener {
        final List<Integer> statuses = new ArrayList<Integer>();
        @Override public void onAnyStatus(int status, Bundle data) { statuses.add(status); }
    }

    private Application app;
    private ServicePump pump;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pump = new ServicePump(app);
        // Without this service entry and its filter (ACTION_TASK, scheme task, the authority's
        // MIME type), resolveService finds nothing and ServicePump.start throws
        // IllegalStateException.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName service = new ComponentName(app, TestService.class);
        pm.addServiceIfNotPresent(service);
        IntentFilter tasks = new IntentFilter(TaskManager.ACTION_TASK);
        tasks.addDataScheme("task");
        tasks.addDataType("vnd.verizon.task/" + AUTHORITY);
        pm.addIntentFilterForService(service, tasks);
        ComponentName solver = new ComponentName(app, "com.pelvatix.jibetest.Solver");
        pm.addActivityIfNotPresent(solver);
        IntentFilter solve = new IntentFilter(SolverActivity.ACTION_SOLVE);
        // Implicit activity starts only match filters that carry CATEGORY_DEFAULT, so the solver
        // filter needs it to be found.
        solve.addCategory("android.intent.category.DEFAULT");
        solve.addDataScheme("task");
        solve.addDataType("vnd.verizon.solver/" + AUTHORITY);
        pm.addIntentFilterForActivity(solver, solve);
    }

    /**
     * The listener is registered before the request so no early status is missed; runUntil gives
     * up after 5 s, failing the assert, and the listener is removed afterwards so it stops
     * recording.
     */
    private Recorder run(String path, final int lastStatus) throws Exception {
        Uri uri = Uri.parse("task://" + AUTHORITY + "/" + path);
        final Recorder recorder = new Recorder();
        TaskManager.registerListener(uri, recorder);
        TaskManager.requestTaskExecution(app, uri);
        assertTrue(pump.runUntil(() -> recorder.statuses.contains(lastStatus), 5000));
        TaskManager.unregisterListener(recorder);
        return recorder;
    }

    @Test
    public void solvableExceptionHandsTheTaskToItsSolver() throws Exception {
        Recorder r = run("solve", TaskManager.STATUS_SOLVING);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 5 s for the tray entry under id 2344, then checks that the task never
        // reached STATUS_FINISHED and that the title is the exception's first argument.
        assertTrue(pump.runUntil(() -> shadowOf(nm).getNotification(2344) != null, 5000));
        assertTrue(!r.statuses.contains(TaskManager.STATUS_FINISHED));
        assertEquals("Fix me", shadowOf(shadowOf(nm).getNotification(2344)).getContentTitle().toString());
        // the user backs out of the solver, so no later test's solver resumes this task
        TaskManager.cancelSolveableTasks();
    }
}
