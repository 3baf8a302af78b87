/*
 * Hosts a ShoppingCartFragment as the whole content view under the shopping cart title; the
 * fragment is replaced on every onCreate.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class ShoppingCartActivity extends AppBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.shopping_cart_title);
		
		getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, new ShoppingCartFragment()).commit();
	}

}
