/*
 * Binds each task URI from Bhr4Contracts to a Task made of an ordered list of units, all eight of
 * them led by the same SsoUnit instance. The dashboard sync runs the router, Wi-Fi and device
 * units; the full sync adds rules, guest passes and requests.
 */
package com.pelvatix.bhr4;

import com.pelvatix.bhr4.tasks.DeviceUnit;
import com.pelvatix.bhr4.tasks.GuestPassUnit;
import com.pelvatix.bhr4.tasks.RequestUnit;
import com.pelvatix.bhr4.tasks.RouterUnit;
import com.pelvatix.bhr4.tasks.RuleUnit;
import com.pelvatix.bhr4.tasks.WifiUnit;
import com.pelvatix.bhr4.tasks.WpsPollUnit;
import com.pelvatix.jibe.Task;
import com.pelvatix.jibe.TaskService;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.jibe.UriLocator;
import com.pelvatix.sso.SsoUnit;

public class Bhr4Service extends TaskService {

    @Override
    protected void onRegister(UriLocator<Task> locator) {
        // One SsoUnit object is shared by every Task below rather than built per task; all other
        // units are new objects for each Task.
        final TaskUnit authUnit = new SsoUnit();
        locator.add(Bhr4Contracts.TASK_DEVICES, new Task(authUnit, new DeviceUnit(), new RuleUnit()));
        locator.add(Bhr4Contracts.TASK_RULES, new Task(authUnit, new RuleUnit()));
        locator.add(Bhr4Contracts.TASK_ROUTER, new Task(authUnit, new WifiUnit()));
        // The WPS poll is followed by a device load in the same Task.
        locator.add(Bhr4Contracts.TASK_WPS_POLL, new Task(authUnit, new WpsPollUnit(), new DeviceUnit()));
        locator.add(Bhr4Contracts.DASH_SYNC, new Task(authUnit, new RouterUnit(), new WifiUnit(), new DeviceUnit()));
        // The full sync also brings the guest passes and requests, which the guest screens and
        // the list of undecided guest devices (LimboManager) read beside the devices.
        locator.add(Bhr4Contracts.FULL_SYNC, new Task(authUnit, new RouterUnit(), new WifiUnit(), new DeviceUnit(), new RuleUnit(), new GuestPassUnit(), new RequestUnit()));
        locator.add(Bhr4Contracts.TASK_PASSES, new Task(authUnit, new GuestPassUnit()));
        locator.add(Bhr4Contracts.TASK_REQUESTS, new Task(authUnit, new RequestUnit()));
    }
}
