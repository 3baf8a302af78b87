/*
 * Shows a RewardsSummaryFragment as the whole content view under the my points title.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class RewardsSummaryActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

      	setTitle(R.string.mypoints_title);
      	
      	getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new RewardsSummaryFragment()).commit();	      	
    }
}
