/*
 * Action bar behaviour for an ActionBarActivity, one subclass per platform generation.
 */
package com.pelvatix.unity;

import android.os.Bundle;

public abstract class ActionBarHelper {
    protected ActionBarActivity mActivity;

    protected ActionBarHelper(ActionBarActivity activity) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public abstract void setProgressBarIndeterminateVisibility(boolean visibility);
}
