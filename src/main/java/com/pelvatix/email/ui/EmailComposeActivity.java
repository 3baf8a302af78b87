/*
 * Hosts the compose screen. It creates an EmailComposeFragment, gives it the launching intent's
 * extras as its arguments and places it in the fragment holder. Back presses go to that fragment.
 */
package com.pelvatix.email.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class EmailComposeActivity extends AppBaseActivity
{
    private static final String CLASSTAG = EmailComposeActivity.class
            .getSimpleName();
    EmailComposeFragment frag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_compose_activity);

        frag = new EmailComposeFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        setTitle(getString(R.string.title_email_compose));
        // The intent's extras Bundle becomes the fragment's arguments as is. It is set before the
        // transaction commits, which is while the fragment is still unattached.
        if (getIntent() != null)
        {
            Bundle arg = getIntent().getExtras();
            frag.setArguments(arg);
        }
        ft.replace(R.id.fragmentholder, frag);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means this activity shows no options menu of its own.
        return false;
    }

    @Override
    public void onBackPressed()
    {
        
      // onCreate always assigns frag, so once the activity exists, back presses go to the
      // fragment's own onBackPressed. The default handling runs only while frag is still null.
      if(frag != null)
        frag.onBackPressed();
      else
        super.onBackPressed();
    }

}
