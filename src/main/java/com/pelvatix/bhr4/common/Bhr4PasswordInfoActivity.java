/*
 * Opens a page of password help: the activity fills its whole content area with a WebInfoFragment,
 * and its Done button closes it.
 */
package com.pelvatix.bhr4.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelvatix.bhr4.R;

/**
 * BHR4 password help activity.
 */
public class Bhr4PasswordInfoActivity extends BaseActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment frag = new WebInfoFragment();
        // The bundle carries the layout id and the asset page URL under the same keys
        // WebInfoFragment reads in onCreateView.
        Bundle bundle = new Bundle();

        bundle.putInt("com.pelvatix.bhr4.extra.info.layout_id", R.layout.bhr4_pwd_info);
        frag.setArguments(bundle);

        bundle.putString("com.pelvatix.bhr4.extra.info.load_url", "file:///android_asset/bhr4_password_info.html");
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
    }


    /**
     * Done click handler.
     *
     * @param v The view.
     */
    public void onClick(View v) {
        finish();
    }
}
