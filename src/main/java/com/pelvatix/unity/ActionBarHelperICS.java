/*
 * Subclass of ActionBarHelper that uses the platform action bar directly and passes
 * progress-spinner visibility straight to the activity.
 */
package com.pelvatix.unity;

import android.annotation.SuppressLint;
import android.os.Bundle;

@SuppressLint("NewApi")
public class ActionBarHelperICS extends ActionBarHelper
{
    protected ActionBarHelperICS(ActionBarActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the home icon of the platform action bar respond to taps.
        mActivity.getActionBar().setHomeButtonEnabled(true);
        
    }

    @Override
    public void setProgressBarIndeterminateVisibility(boolean visibility) {
        mActivity.setProgressBarIndeterminateVisibility(visibility);
    }

}
