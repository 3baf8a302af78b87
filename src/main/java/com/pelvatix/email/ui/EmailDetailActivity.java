/*
 * Shows one email. It logs a detail-view analytics event and places an EmailDetailFragment, built
 * from the intent extras, into its holder. It then inflates the detail menu and hands that menu's
 * refresh item to the fragment.
 */
package com.pelvatix.email.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class EmailDetailActivity extends AppBaseActivity
{
    EmailDetailFragment frag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_detail_activity);
        setTitle(getString(R.string.title_email_detail));
        Track.event("EMAIL", "Email_Detail_View", "Native_Email_Read",
                "Visit email detail from list");
        frag = new EmailDetailFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The extras become the fragment's arguments unchanged. They must be set before the
        // commit, while the fragment is not yet attached.
        if (getIntent() != null)
        {
            Bundle arg = getIntent().getExtras();
            frag.setArguments(arg);
        }
        ft.replace(R.id.emailDetailfragmentholder, frag);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.email_menu_details_activity,
                menu);
        // This depends on onCreate having assigned frag. The refresh item is looked up only after
        // inflation, because findItem can only see items that have been inflated.
        frag.setRefreshItem(menu.findItem(R.id.menuEmailRefresh));
        return true;
    }

}
