/*
 * Lists every pass ordered by start_time, each row showing the name, a status label and a status
 * icon, and opens PassDetailActivity for a tapped pass. The loader is a ModelLoader on the Pass
 * content URI that selects all passes. updateItemUI stores each pass id in the row's ViewHolder so
 * the click listener can read it back. The add menu item asks the host activity, as a
 * PassCreateListener, to start a new pass.
 */
package com.pelvatix.bhr4.guest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseListFragment;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;

import java.util.List;

public class PassListFragment extends BaseListFragment<Pass> {
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_pass_list;
	}

	@Override
	protected String getTitle() {
		return "Pass List";
	}

	@Override
	protected void setupUI() {
	}

	@Override
	protected Class getDataClass() {
		return Pass.class;
	}
	
	@Override
	protected int getItemLayoutResourceId() {
		return R.layout.list_item_2_text;
	}

	@Override
	protected void updateItemUI(ViewHolder itemViewHolder, View view, Pass item) {
		itemViewHolder.getTextView(R.id.text1).setText(item.name);
		itemViewHolder.getTextView(R.id.text2).setText(item.getStatusLabel());
		// The checkbox serves as a status icon: it is made visible and given the pass's status
		// drawable.
		itemViewHolder.getCheckBox(R.id.checkBox).setVisibility(View.VISIBLE);
		itemViewHolder.getCheckBox(R.id.checkBox).setButtonDrawable(item.getStatusDrawableResourceId());
		// Kept on the row's holder because the item click reads the id back from the view.
		itemViewHolder.putLong("com.pelvatix.bhr4.extra.pass_id", item.getId());
	}
	
	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return passClick;
	}
	
	AdapterView.OnItemClickListener passClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			Intent pIntent = new Intent(getActivity(), PassDetailActivity.class);
			// Reads the id stored by updateItemUI; the listener's position and id arguments are
			// not used.
			pIntent.putExtra("com.pelvatix.bhr4.extra.pass_id", ViewHolder.getHolder(view).getLong("com.pelvatix.bhr4.extra.pass_id"));
			getActivity().startActivity(pIntent);
		}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.bhr4_passlist, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The host activity must implement PassCreateListener or this cast throws; it is passed an
		// empty string.
		if (item.getItemId() == R.id.menu_add){
			((Bhr4Contracts.PassCreateListener)getActivity()).onPassCreate("");
			
			handled = true;
		}
		else {
			// Any other item goes to BaseListFragment's handling.
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected Loader<List<Pass>> getLoader(int id, final Bundle args) {
		return new ModelLoader<List<Pass>>(getActivity(), ContentProvider.createUri(getDataClass())) {
			
			@Override
			public List<Pass> getResult() {
				// SQL orders ascending by default, so the oldest start_time comes first.
				return new Select().from(Pass.class).orderBy("start_time").execute();
			}
		};
	}
	
	@Override
	protected Uri getTaskUri() {
		return Bhr4Contracts.TASK_PASSES;
	}

	@Override
	protected int getLoaderId() {
		// The loader id is the class's hash code rather than a fixed constant.
		return PassListFragment.class.hashCode();
	}
	
}
