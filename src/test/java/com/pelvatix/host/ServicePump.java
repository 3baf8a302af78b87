/*
 * The part of the device that Robolectric leaves out: startService is only recorded there, so the
 * pump hands each recorded intent to the service the package manager resolves (from the manifest),
 * creating each service once and keeping it, and idles the main looper so that what the services'
 * threads post (task statuses) reaches its listeners. Tests and ./run use it. A test may have the
 * requests of one task run other units instead (runInstead), to pass a gate the app keeps.
 */
package com.pelvatix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.pelvatix.jibe.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

public final class ServicePump {
    private final Application app;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final Map<String, Task> instead = new HashMap<String, Task>();
    private int startId;

    public ServicePump(Application app) {
        this.app = app;
    }

    /** Starts every service intent recorded so far; true when there was one. */
    public boolean dispatch() throws ClassNotFoundException {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            started = true;
        }
        return started;
    }

    /**
     * From now on the requests of this task (its task URI's path; the query may differ) run these
     * units on a thread of their own instead of the task the app's service registers, e.g. the
     * dashboard's units after the UpgradeCheckUnit that always throws.
     */
    public void runInstead(Uri task, Task units) {
        instead.put(task.getPath(), units);
    }

    private void start(final Intent intent) throws ClassNotFoundException {
        final Task units = intent.getData() == null ? null : instead.get(intent.getData().getPath());
        if (units != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    units.execute(app, intent);
                }
            }).start();
            return;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null)
                throw new IllegalStateException("No service resolves " + intent);
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        Service service = services.get(component.getClassName());
        if (service == null) {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            service = Robolectric.buildService(type, intent).create().get();
            services.put(component.getClassName(), service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Runs services and the main looper until done answers true; false when the time runs out first. */
    public boolean runUntil(Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            dispatch();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
    }
}
