/*
 * Shows one saved rule read-only and offers edit and delete from the options menu. onViewCreated
 * starts a loader with the fragment's arguments, and the loader looks up the RuleInfo by row id.
 * onLoadFinished fills the text views and only then stores the result in model, which the menu
 * handler reads. Edit is passed to the host activity, while delete is done here before the back
 * stack is popped.
 */
package com.pelvatix.bhr4.device;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;

import java.util.List;

/**
 * Shows one rule read by row id from the "com.pelvatix.bhr4.extra.ruleinfo_id" argument, and offers
 * edit and delete from the options menu.
 */
public class RuleDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<RuleDetailFragment.ViewModel> {
	private View layout;
	/**
	 * Stays null until the first load finishes, and edit or delete picked before then does
	 * nothing.
	 */
	private ViewModel model;
	
	public static class ViewModel 
	{
		RuleInfo info;
		List<Device> devices;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		layout = inflater.inflate(R.layout.bhr4_fragment_rule_detail, null);
		// Without this the framework never calls onCreateOptionsMenu, so the edit and delete items
		// would not appear.
		setHasOptionsMenu(true);
		getActivity().setTitle("Parental Control");
		
		return layout;
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        final Bundle args = getArguments();
        getLoaderManager().initLoader(0, args, this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bhr4_ruledetail, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		if (model == null) {
			return result;
		}
		// The host activity must implement Bhr4Contracts.RuleEditListener, or this cast throws
		// ClassCastException; it receives the loaded rule's id and does the editing.
		if (item.getItemId() == R.id.menu_edit) {
			((Bhr4Contracts.RuleEditListener)getActivity()).onRuleEdit(model.info.getId());
			result = true;
		
		} else if (item.getItemId() == R.id.menu_delete) {
			// The sync layer gets the rule while its local row still exists. The row is then
			// deleted and the rules task queued. Observers of the RuleInfo URI are notified before
			// popBackStack leaves this screen.
			SyncManager.doDelete(model.info);
			model.info.delete();
			TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_RULES);
			getActivity().getContentResolver().notifyChange(ContentProvider.createUri(RuleInfo.class), null);
			getFragmentManager().popBackStack();
			result = true;
		}
		
		return result;
	}

	@Override
	public Loader<ViewModel> onCreateLoader(int arg0, Bundle args) 
	{
		return new ModelLoader<ViewModel>(
				getActivity(),
				ContentProvider.createUri(RuleInfo.class),
				ContentProvider.createUri(Device.class))
		{			
			@Override
			public ViewModel getResult() {
				final ViewModel model = new ViewModel();
				// Bundle.getLong returns 0 when the key is absent, so a missing argument queries
				// _id=0. A lookup that finds no row reaches onLoadFinished as info == null.
				Long id = args.getLong("com.pelvatix.bhr4.extra.ruleinfo_id");
				model.info = new Select().from(RuleInfo.class).where("_id=?", id).executeSingle();
				
				return model;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<ViewModel> arg0, ViewModel model) 
	{
		// With no rule found, the previous model is dropped so menu actions stop working on a rule
		// that is gone. The views keep what they last showed.
		if (model.info == null) {
			this.model = null;
			return;
		}
		ViewHolder holder  = ViewHolder.getHolder(layout);
		holder.getTextView(R.id.name).setText(model.info.name);
		holder.getTextView(R.id.description).setText(model.info.description);		
		
		holder.getTextView(R.id.access).setText(model.info.rule.getAccessTypeLabel());
		
		holder.getTextView(R.id.websites).setText(TextUtils.join(", ", model.info.rule.getWebsites()));
		holder.getTextView(R.id.keywords).setText(TextUtils.join(", ", model.info.rule.getKeywords()));
		holder.getTextView(R.id.schedule).setText(model.info.rule.schedule.toString());
		
		// Access type 2 blocks everything, so there are no restrictions to show
		if (model.info.rule.accessType == Rule.ACCESS_TYPE_BLOCK_ALL) {
			holder.getView(R.id.restrictionLayout).setVisibility(View.GONE);
		} else {
			// Visibility is set in both directions because onLoadFinished can run again with a
			// reloaded rule whose access type differs.
			holder.getView(R.id.restrictionLayout).setVisibility(View.VISIBLE);
		}

		// Stored last, so the menu handlers only see a rule whose details are already on screen.
		this.model = model;
	}

	@Override
	public void onLoaderReset(Loader<ViewModel> arg0) {
	}

}
