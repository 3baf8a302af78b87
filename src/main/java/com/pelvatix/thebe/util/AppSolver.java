/*
 * Activity that resolves task exceptions by mapping each exception class to the fragment that
 * handles it, registered in onRegister. onCreate guards the inherited setup: if it throws, the
 * error is logged and onResult(true) is called, and the layout is still set afterwards. On Ice
 * Cream Sandwich and later the action bar home icon is enabled as an Up button, and selecting it
 * behaves like Back.
 */
package com.pelvatix.thebe.util;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.ExceptionLocator;
import com.pelvatix.jibe.SolverActivity;
import com.pelvatix.jibe.units.EulaException;
import com.pelvatix.jibe.units.EulaFragment;
import com.pelvatix.jibe.units.NetCheckFragment;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.oxygen.R;
import com.pelvatix.rating.ui.RatingFragment;
import com.pelvatix.remote.exception.STBConnectException;
import com.pelvatix.remote.ui.STBConnectFragment;
import com.pelvatix.sso.SsoAuthenticationException;
import com.pelvatix.sso.SsoFragment;

/**
 * App Solver
 * 
 * 
 *
 */
public class AppSolver extends SolverActivity {

	/**
	 * Five mappings are registered, one fragment per exception type, keyed by class.
	 */
	@Override
	public void onRegister(ExceptionLocator locator) {
		//EULA Exception
		locator.add(EulaException.class, EulaFragment.class);
		//SSO Exception
		locator.add(SsoAuthenticationException.class, SsoFragment.class);
		//In App Rating Exception
		locator.add(RatingFragment.RatingException.class, RatingFragment.class);
		//Network Check Exception
		locator.add(NetCheckUnit.NetCheckException.class, NetCheckFragment.class);
		//Settop Box Exception
        locator.add(STBConnectException.class, STBConnectFragment.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A failure in the inherited onCreate is logged and reported through onResult(true) rather
		// than crashing; execution then continues to setContentView.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception exp) {
			Track.error("Error in solver", exp);
			onResult(true);
		}

        setContentView(R.layout.app_solver);
		// getActionBar is only called on API 14 or higher.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			getActionBar().setDisplayShowHomeEnabled(false);
		}
		toggleHomeIconVisbility(true);
	}
    
    /**
     * Sets the home icon, the Up arrow and home-button clicks together on API 14 and higher;
     * onCreate passes true.
     */
    private void toggleHomeIconVisbility(boolean isEnabled) {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActionBar().setDisplayShowHomeEnabled(isEnabled);
            getActionBar().setDisplayHomeAsUpEnabled(isEnabled);
            getActionBar().setHomeButtonEnabled(isEnabled);
        }
        
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home triggers onBackPressed, and the item is still passed to the superclass, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onMenuItemSelected(featureId, item);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
