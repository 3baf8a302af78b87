/*
 * Lists search results with the parent's row binding but opens every hit in the detail view,
 * whatever its folder.
 */
package com.pelvatix.email.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvatix.email.ui.EmailDetailActivity;
import com.pelvatix.email.ui.EmailDetailFragment;
import com.pelvatix.email.ui.mp.MultipaneFragment;

public class SearchEmailAdapter extends EmailListAdapter {

	public SearchEmailAdapter(MultipaneFragment.Callbacks context, CheckboxSelectionListener listener) {
		super(context, listener);
	}

	public SearchEmailAdapter(Context context, CheckboxSelectionListener listener) {
		super(context, listener);
	}
	

	/**
	 * Replaces the folder-based routing, so even Drafts and Outbox hits open in detail. The extras
	 * add a SEARCH source, the row's cursor position and the list size saved in bindView; for
	 * example, the third of 10 hits gives POSITION 2 and SEARCH_LIST_SIZE 10.
	 */
	@Override
	public void onEmailSelection(View v, EmailListAdapter.ViewHolder holder) {
		Bundle arg = new Bundle();
		arg.putString("MESSAGE_ID", holder.messageId);
		arg.putString("FOLDER_ID", holder.folderId);
		arg.putString("EVENT_SOURCE", "SEARCH");
		arg.putInt("POSITION", holder.emailSelected);
		arg.putInt("SEARCH_LIST_SIZE", holder.emailListCount);

		EmailDetailFragment detailFragment = new EmailDetailFragment();
		detailFragment.setArguments(arg);
		Intent intent = new Intent(v.getContext(), EmailDetailActivity.class);
		intent.putExtras(arg);
		if (callbacks != null) {
			callbacks.onItemSelected(detailFragment, intent);
		} else {
			v.getContext().startActivity(intent);
		}

	}

}
