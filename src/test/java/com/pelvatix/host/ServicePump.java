/*
 * The part of the device that Robolectric leaves out: startService is only recorded there, so the
 * pump hands each recorded intent to the service the package manager resolves (from the manifest),
 * creating each service once and keeping it, and idles the main looper so that what the services'
 * threads post (task statuses) reaches its listeners. Tests and ./run use it.
 */
package com.pelvatix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

public final class ServicePump {
    private final Application app;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;

    public ServicePump(Application app) {
        this.app = app;
    }

    /** Starts every service intent recorded so far. */
    public void dispatch() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            start(intent);
    }

    private void start(Intent intent) throws ClassNotFoundException {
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
