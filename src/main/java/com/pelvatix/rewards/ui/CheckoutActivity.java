/*
 * Screen that sets the order title and puts a CheckoutFragment in the content view, where all
 * checkout work happens.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class CheckoutActivity extends AppBaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.placeyourorder_title);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new CheckoutFragment()).commit();
		
	}

}
