/*
 * Shows the FAQ screen by placing a new FAQFragment in the activity's content area under the FAQ
 * title.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class FAQActivity extends AppBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.faq);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new FAQFragment()).commit();
    }

}
