/*
 * An Activity whose action bar is set up by an ActionBarHelper.
 */
package com.pelvatix.unity;

import android.app.Activity;
import android.os.Bundle;

public class ActionBarActivity extends Activity {
    protected final ActionBarHelper mActionBarHelper = new ActionBarHelperICS(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBarHelper.onCreate(savedInstanceState);
    }
}
