/*
 * Shows the folder list. It places an EmailFoldersFragment, logs a folder-list analytics event and
 * inflates the folder menu, whose refresh item it hands to the fragment.
 */
package com.pelvatix.email.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class EmailFoldersActivity extends AppBaseActivity
{
    EmailFoldersFragment frag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_folders_activity);
        setTitle(getString(R.string.title_email_folders));
        Track.event("EMAIL", "Email_FolderList_View", "Native_Email_View_Folder","Open folder list from list");
        frag = new EmailFoldersFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // No arguments are set here, because the fragment reads MOVETOFLAG and SOURCE_FOLDER
        // straight from this activity's intent.
        ft.replace(R.id.email_folders_frag, frag);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.email_menu_folders, menu);
        // If the fragment has already started a load, setRefreshItem shows the progress view on
        // this item at once.
        frag.setRefreshItem(menu.findItem(R.id.menuEmailRefresh));
        return true;
    }   
}
