/*
 * Maps SsoAuthenticationException to SsoFragment in the exception locator; no other exception is
 * mapped here.
 */
package com.pelvatix.bhr4;

import com.pelvatix.jibe.ExceptionLocator;
import com.pelvatix.jibe.SolverActivity;
import com.pelvatix.sso.SsoAuthenticationException;
import com.pelvatix.sso.SsoFragment;

public class Bhr4Solver extends SolverActivity {
	@Override public void onRegister(final ExceptionLocator locator) {
		locator.add(SsoAuthenticationException.class,  SsoFragment.class);
	}
}
