/*
 * Maps exception classes to the SolverFragment class that handles them, and finds a fragment for a
 * thrown exception by instanceof matching.
 */
package com.pelvatix.jibe;

import java.util.HashMap;

public class ExceptionLocator {

	public HashMap<Class<? extends Exception>, Class<? extends SolverFragment>> map = new HashMap<Class<? extends Exception>, Class<? extends SolverFragment>>();

	/**
	 * Registering a class again replaces its fragment.
	 */
	public void add(Class<? extends Exception> clazz, Class<? extends SolverFragment> solverFragment) {
		map.put(clazz, solverFragment);
	}

	public <T extends Exception> Class<? extends SolverFragment> locate(T ex) {
		Class<? extends SolverFragment> solverFragment = null;

		// HashMap order is unspecified, so when a class and its superclass are both registered
		// either may match; a null exception matches nothing.
		for (Class<? extends Exception> clazzKey : map.keySet()) {
			if (clazzKey.isInstance(ex)) {
				solverFragment = map.get(clazzKey);
				break;
			}
		}

		return solverFragment;
	}

}
