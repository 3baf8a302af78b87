/*
 * Hosts ProductDetailFragment as the whole content view for one service product. UIUtil starts it
 * with extras "title" (the screen title), PRODUCT_NAME and, for a sub-action, CATEGORY; the extras
 * go to the fragment as its arguments.
 */
package com.pelvatix.myservices.ui;

import android.os.Bundle;

import com.pelvatix.thebe.activity.AppBaseActivity;

public class ProductDetailActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            ProductDetailFragment fragment = new ProductDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commit();
        }
    }
}
