/*
 * Hosts the rewards home fragment and, when handed a new intent carrying the redirect flag, also
 * opens the rewards summary screen.
 */
package com.pelvatix.rewards.ui;

import android.content.Intent;
import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class MyRewardsActivity extends AppBaseActivity {
    
    final static String REDIRECT_TO_SUMMARY = "redirect_to_summary";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.myrewards_title);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new HomeFragment()).commit();    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stored first so later getIntent calls return this intent rather than the one that
        // started the activity.
        setIntent(intent);
        super.onNewIntent(intent);
        // A missing extra counts as false, so only an explicit true redirects.
        if (intent.getBooleanExtra(REDIRECT_TO_SUMMARY, false)) {
            Intent newIntent = new Intent(this, RewardsSummaryActivity.class);
            startActivity(newIntent);
        }

    }

}
