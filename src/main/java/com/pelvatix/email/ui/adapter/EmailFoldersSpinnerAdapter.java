/*
 * Builds the action-bar folder spinner from two parallel lists, display names and folder ids,
 * matched by position. The closed spinner shows only the name. The dropdown rows also show a
 * count, taken from the outbox store for Outbox and from the EmailFolder record for other ids.
 * Both views inflate a fresh layout on every call rather than reusing convertView.
 */
package com.pelvatix.email.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.sso.R;

import java.util.List;

public class EmailFoldersSpinnerAdapter extends ArrayAdapter<CharSequence> {

	private Context mContext;
	protected LayoutInflater mInflater;

	public EmailFoldersSpinnerAdapter(Context context, int textViewResourceId,
			List<CharSequence> itemList,List<CharSequence> itemIdList) {
		super(context, textViewResourceId, itemList);
		// The two lists must have the same length and order, because one position indexes both.
		folderList = itemList;
		folderIdList = itemIdList;
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	protected List<CharSequence> folderList;
	protected List<CharSequence> folderIdList;

	@Override
	public View getDropDownView(final int position, View convertView,
			ViewGroup parent) {

		final View view = mInflater.inflate(
				R.layout.actionbar_spinner_dropdown_item, null);

		TextView text1 = (TextView) view.findViewById(R.id.text1);
		TextView folder_count = (TextView) view.findViewById(R.id.text2);

		String folderId = (String) folderIdList.get(position);
		EmailFolder folder = EmailFolder.getFolder(folderId);
				
		text1.setText(folderList.get(position));

		// The Outbox count comes from the outbox store, and the "More..." entry gets an empty
		// count.
		if (folderId.equals("Outbox")) {
			folder_count.setText("" + new EmailOutbox().getEmailCount("Outbox"));
			
		} else if (folderId.equals("More...")) {
			folder_count.setText("");
		}
		
		// A folder record, when found, overrides any count set above. Only the id "INBOX",
		// compared case-sensitively, shows unread and total, e.g. 5 unread of 120 as "5 New /
		// 120".
		if( folder != null ){
			if( folderId.equals("INBOX") ) {
				String tmp	 = "<font> "+folder.totalUnreadMessage+"<small> New</small> </font>/ " + folder.totalMessages;
				folder_count.setText(Html.fromHtml(tmp));
			} else {
				folder_count.setText(""+folder.totalMessages);
			}
		}

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = mInflater.inflate(R.layout.actionbar_spinner_item, null);

		TextView folder = (TextView) view.findViewById(R.id.text1);
		TextView text2 = (TextView) view.findViewById(R.id.text2);

	
		folder.setText(folderList.get(position));

		return view;
	}

}
