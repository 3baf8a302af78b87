/*
 * The solver screen for the Twitter tasks (task authority com.pelvatix.twitter, solver type
 * vnd.verizon.solver/com.pelvatix.twitter), as each module has its own: TwitterAuthUnit's
 * TwitterAuthException opens the Twitter sign-in (AuthFragment), NetCheckUnit's NetCheckException the
 * network check. When the fragment finishes, the waiting Twitter tasks run again.
 */
package com.pelvatix.twitter;

import com.pelvatix.jibe.ExceptionLocator;
import com.pelvatix.jibe.SolverActivity;
import com.pelvatix.jibe.units.NetCheckFragment;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.twitter.jibe.TwitterAuthException;
import com.pelvatix.twitter.ui.AuthFragment;

public class TwitterSolver extends SolverActivity {

	@Override
	public void onRegister(ExceptionLocator locator) {
		locator.add(NetCheckUnit.NetCheckException.class, NetCheckFragment.class);
		locator.add(TwitterAuthException.class, AuthFragment.class);
	}
}
