/*
 * Installs Bhr4FacadeMock as the shared Bhr4Facade, initialises it, registers the four model
 * classes with ActiveAndroid and then keeps the Application in a static field, all from one static
 * init call.
 */
package com.pelvatix.bhr4;

import android.app.Application;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.services.Bhr4Facade;
import com.pelvatix.bhr4.services.Bhr4FacadeMock;

public class Bhr4App extends Application {
    public static Application application;
    public static void init(final Application app) {
        Bhr4Facade.current = new Bhr4FacadeMock();
        Bhr4Facade.current.init(app);
        ActiveAndroid.register(Device.class, Pass.class, Wifi.class, Request.class);
        application=app;
    }
}
