/*
 * Hosts a RedeemPointFragment as the whole content view under the redeem points title. It copies
 * the product item code from the launching intent into the fragment's arguments under the same
 * key.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class RedeemPointsActivity extends AppBaseActivity {

	/**
	 * Extra key from which RedeemPointFragment.onActivityResult reads an option id.
	 */
	public static final String EXTRA_SELECTED_ID = "com.pelvatix.rewards.ui.RedeemPointsActivity.EXTRA_SELECTED_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

      	setTitle(R.string.redeem_points_title);

      	RedeemPointFragment redeemPointFragment = new RedeemPointFragment();
      	
      	Bundle bundle = new Bundle();
      	bundle.putString(" com.pelvatix.rewards.ui.RedeemFragment.EXTRA_PRODUCT_ITEM_CODE", getIntent().getStringExtra(" com.pelvatix.rewards.ui.RedeemFragment.EXTRA_PRODUCT_ITEM_CODE"));
      	redeemPointFragment.setArguments(bundle);
      	
      	getSupportFragmentManager().beginTransaction().replace(android.R.id.content, redeemPointFragment).commit();
    }

}
