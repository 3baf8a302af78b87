/*
 * Hosts RedeemFragment as the whole screen content under the redeem title. Also defines the extra
 * key that carries a product code between the rewards screens and dialogs.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class RedeemActivity extends AppBaseActivity {

    public static final String EXTRA_PRODUCT_ITEM_CODE =
            " com.pelvatix.rewards.ui.RedeemFragment.EXTRA_PRODUCT_ITEM_CODE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.redeem_points_title);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new RedeemFragment()).commit();		
	}
}
