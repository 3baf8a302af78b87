/*
 * Hosts email search. It reads FOLDER_ID from the intent, passes it as an argument to a new
 * EmailSearchFragment and places that fragment in the compose layout's fragment holder.
 */
package com.pelvatix.email.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class EmailSearchActivity extends AppBaseActivity {
	private static final String CLASSTAG = EmailSearchActivity.class.getSimpleName();
	
	private String folderId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_compose_activity);
		supportInvalidateOptionsMenu();
		// If the extra is missing, the empty default is replaced by null, and that null is passed
		// on as the fragment argument.
		folderId = getIntent().getStringExtra("FOLDER_ID");
		Fragment frag=new EmailSearchFragment();
		Bundle arg=new Bundle();
		arg.putString("FOLDER_ID", folderId);
		frag.setArguments(arg);
		FragmentManager fm=getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.fragmentholder, frag).commit();
	}
	 @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      // Returning false means this activity handles no menu item itself.
	      return false;
	  }
}
