/*
 * Test helper that begins behind the app's gates: signs a user in through SignedIn, starts from an
 * empty store (the ORM's store outlives a test in this JVM, as the file of an installed app would),
 * with no task statuses or screen listeners left from an earlier test (TaskManager keeps them in
 * static maps, as the store keeps its file) and no voice line chosen yet, gives the device a new sample on the persona stand-in, and has the dashboard task's
 * requests run its units after UpgradeCheckUnit, which always throws (ServicePump.runInstead).
 */
package com.pelvatix.persona;

import android.app.Activity;
import android.content.Intent;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.Task;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.persona.jibe.DashBoardUnit;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.sso.SsoUnit;
import com.pelvatix.standin.PersonaServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.util.DeviceIdentity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

public final class BehindTheGates {
    private BehindTheGates() {
    }

    /** Signs the user in and returns the persona stand-in's state for this device. */
    public static PersonaServer.Device signIn(Phone phone, String userId) throws Exception {
        SignedIn.as(phone.app, userId, userId + "-pw");
        ActiveAndroid.deepTruncate(Persona.class);
        Constants.selectedTN = null;
        Field tasks = TaskManager.class.getDeclaredField("currentTasks");
        tasks.setAccessible(true);
        ((Map<?, ?>) tasks.get(null)).clear();
        // the screens of earlier tests stay alive in this JVM: their task listeners must not answer
        Field listeners = TaskManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Map<?, ?>) listeners.get(null)).keySet().retainAll(Collections.singleton(TaskManager.ALL_TASKS));
        String device = DeviceIdentity.getId(phone.app);
        StandIns.persona.forget(device);
        phone.pump.runInstead(DashBoardUnit.getDashboardServiceUri(), new Task(new SsoUnit(), new DashBoardUnit()));
        return StandIns.persona.device(device);
    }

    /** Opens the dashboard (PersonaActivity as the navigation root), whose task stores the served tiles; returns the screen it settles on. */
    public static Activity openDashboard(Phone phone) throws Exception {
        phone.open(new Intent(phone.app, PersonaActivity.class).putExtra("nav_root", true));
        return phone.settle();
    }
}
