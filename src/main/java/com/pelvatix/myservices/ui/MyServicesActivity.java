/*
 * Hosts MyServicesFragment as the whole content view: the screen the side panel's My Services item
 * (widgetType MyServices) opens through its app_internal://com.pelvatix.thebe/myservices link. The
 * item's "title" extra becomes the screen title.
 */
package com.pelvatix.myservices.ui;

import android.os.Bundle;

import com.pelvatix.thebe.activity.AppBaseActivity;

public class MyServicesActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MyServicesFragment()).commit();
        }
    }
}
