/*
 * Creates the shared facade through Bhr4FacadeFactory and initializes it once; later calls do
 * nothing while Bhr4Facade.current is set.
 */
package com.pelvatix.bhr4.services;

import android.content.Context;

public class Bhr4Services {
		
	/**
	 * Initialize the services you need with this call.  No services are initialized unless you make this call.
	 */
	static public void init(Context appContext) {
		if (Bhr4Facade.current == null) {
			Bhr4Facade.current = Bhr4FacadeFactory.getFacade(appContext);
			Bhr4Facade.current.init(appContext);
		}
	}
}
