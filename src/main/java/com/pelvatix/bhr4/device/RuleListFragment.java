/*
 * Supplies the rule-specific settings and row binding that BaseListFragment asks for, listing
 * RuleInfo rows by name and description. Both adding a rule and opening a tapped rule are passed
 * to the host activity through Bhr4Contracts listener interfaces. The activity must implement
 * these interfaces, or the casts throw ClassCastException.
 */
package com.pelvatix.bhr4.device;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseListFragment;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.linea.ui.ViewHolder;

/**
 * A list of device access rules.
 */
public class RuleListFragment extends BaseListFragment<RuleInfo> {
	
	private ViewHolder holder;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_rule_list;
	}
	
	@Override
	protected String getTitle()
	{
		return "Parental Controls";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.bhr4_rulelist, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add)
		{
            ((Bhr4Contracts.RuleCreateListener)getActivity())
            	.onRuleCreate(-1L);		// add a rule
            return true;
		}
		
		// Other items (a rule detail's edit and delete above this list) go on to their fragments.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setupUI() 
	{
	}

	@Override
	protected int getLoaderId() 
	{
		// The Class object's hashCode is constant within one process, so every call returns the
		// same loader id.
		return RuleListFragment.class.hashCode();
	}

	@Override
	protected Uri getTaskUri() {
		// This is the same task URI that the detail and edit screens request after they change a
		// rule.
		return Bhr4Contracts.TASK_RULES;
	}

	@Override
	protected Class getDataClass() {
		return RuleInfo.class;
	}

	@Override
	protected int getItemLayoutResourceId() {
		return R.layout.bhr4_listitem_rule;
	}

	@Override
	protected void updateItemUI(
			ViewHolder itemViewHolder, 
			View view,
			RuleInfo item) 
	{
		// Rows may be recycled, so both texts are set again on every bind.
		itemViewHolder.getTextView(R.id.text1).setText(item.name);
		itemViewHolder.getTextView(R.id.text2).setText(item.description);		
	}

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return ruleClick;
	}
	
	AdapterView.OnItemClickListener ruleClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) 
		{
			// The row's tag holds its ViewHolder; the row id is the rule's id (ModelAdapter).
			final long rId = id;
			((Bhr4Contracts.RuleSelectedListener)getActivity())
					.onRuleSelected(rId);
		}
		
	};
}
