/*
 * The Activity an ActionBarHelper works on. No screen of the app extends it.
 */
package com.pelvatix.unity;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
