/*
 * Pairs each exception a task unit can raise with the fragment registered for it. EULA,
 * network-check and SSO authentication failures get their own fragments, and
 * FDVLimitedAccessException is paired with the PIN request fragment.
 */
package com.pelvatix.fios.voice;

import com.pelvatix.fios.voice.exceptions.FDVLimitedAccessException;
import com.pelvatix.fios.voice.ui.FDVPinRequestFragment;
import com.pelvatix.jibe.ExceptionLocator;
import com.pelvatix.jibe.SolverActivity;
import com.pelvatix.jibe.units.EulaException;
import com.pelvatix.jibe.units.EulaFragment;
import com.pelvatix.jibe.units.NetCheckFragment;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.sso.SsoAuthenticationException;
import com.pelvatix.sso.SsoFragment;

public class FDVSolver extends SolverActivity {

	@Override
	public void onRegister(ExceptionLocator c) {
		c.add(EulaException.class, EulaFragment.class);
		c.add(NetCheckUnit.NetCheckException.class, NetCheckFragment.class);
		c.add(SsoAuthenticationException.class, SsoFragment.class);
		c.add(FDVLimitedAccessException.class, FDVPinRequestFragment.class);
	}
}
