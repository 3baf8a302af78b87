/*
 * Shows the help screen by placing a new HelpFragment in the activity's content area under the
 * help title.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class HelpActivity extends AppBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_title);
        getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, new HelpFragment()).commit();
    }

}
