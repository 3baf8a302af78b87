/*
 * Hosts the email list by placing a new EmailListFragment into the email_frag container. No intent
 * extras are passed to the fragment.
 */
package com.pelvatix.email.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class EmailListActivity extends AppBaseActivity
{

    EmailListFragment frag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_list_activity);
        frag = new EmailListFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes any fragment already in the container before this one is added.
        ft.replace(R.id.email_frag, frag).commit();
    }

}
