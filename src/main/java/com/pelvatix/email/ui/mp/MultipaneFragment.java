/*
 * Base of the list fragments that MultipaneActivity places in its list pane. It only carries the
 * Callbacks contract through which a list hands a chosen item to its host: the host shows the
 * fragment beside the list in two-pane mode and starts the intent otherwise. List adapters built
 * with a Callbacks host route each row tap through it.
 */
package com.pelvatix.email.ui.mp;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragment;

public class MultipaneFragment extends SherlockFragment {

	/**
	 * Implemented by the activity that hosts the panes.
	 */
	public interface Callbacks {

		/**
		 * An item was chosen; detailsFrag is shown in the detail pane when there is one, and the
		 * intent, carrying the same arguments as extras, is started when there is not.
		 */
		public void onItemSelected(Fragment detailsFrag, Intent i);

		/**
		 * Whether a selection is shown in a detail pane beside the list.
		 */
		public boolean isDualPane();
	}
}
