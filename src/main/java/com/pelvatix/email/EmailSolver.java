/*
 * Shows the email_solver layout and maps three exception types to the fragments that handle them:
 * EULA, network check and single sign-on.
 */
package com.pelvatix.email;

import android.os.Bundle;

import com.pelvatix.jibe.ExceptionLocator;
import com.pelvatix.jibe.SolverActivity;
import com.pelvatix.jibe.units.EulaException;
import com.pelvatix.jibe.units.EulaFragment;
import com.pelvatix.jibe.units.NetCheckFragment;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.oxygen.R;
import com.pelvatix.sso.SsoAuthenticationException;
import com.pelvatix.sso.SsoFragment;

public class EmailSolver extends SolverActivity
{
    @Override
    public void onRegister(ExceptionLocator locator)
    {
        // Each add pairs an exception class with the fragment class to show for it.
        locator.add(EulaException.class, EulaFragment.class);
        locator.add(NetCheckUnit.NetCheckException.class, NetCheckFragment.class);
        locator.add(SsoAuthenticationException.class, SsoFragment.class);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.email_solver);
    }
}
