package com.pelvatix.persona.ui.tiles;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.ui.loader.EmailCursorLoader;
import com.pelvatix.email.util.Util;
import com.pelvatix.oxygen.R;

public class EmailTile extends CommBaseTile {

	private String folderId = "INBOX";

	@Override
	protected void init() {
		LOADER_ID_ITEM_COUNT = 0x101;
		LOADER_ID_ITEM_LIST = 0x102;
	}

	@Override
	protected String getCountText() {
		return "unread";
	}

	@Override
	protected int getTileIcon() {
		return R.drawable.icon_dashboard_email;
	}
	
	@Override
	protected String getProgressMsg() {
		return String.format(getString(R.string.default_progress_msg), "emails");
	}
	
	@Override
	protected String getErrorMsg(Exception ex) {
		String msg = "";
		if(ex instanceof EmailException) {
			msg = ((EmailException)ex).getShortErrorMsg(getActivity());
		}
		if(TextUtils.isEmpty(msg)) {
			msg = String.format(getString(R.string.default_err_msg), "emails");
		}
		return msg;
	}
	
	@Override
	protected String getEmptyMsg() {
		return String.format(getString(R.string.default_empty_msg), "emails");
	}	

	@Override
	protected Loader<Cursor> getCountLoader() {
		return new CursorLoader(getActivity(), ContentProvider.createUri(
				EmailFolder.class, null), new String[] {
				"totalUnreadMessage", "totalMessages" }, "folderId=?",
				new String[] { folderId }, null);
	}

	@Override
	protected Loader<Cursor> getListLoader() {
		return new EmailCursorLoader(getActivity(), folderId, ContentProvider.createUri(Email.class, null));
	}

	@Override
	protected int getCount(Cursor cursor) {
		int count = 0;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			count = cursor.getInt(cursor.getColumnIndex("totalUnreadMessage"));
		}
		return count;
	}

	@Override
	protected CursorAdapter getListAdapter() {
		return new CommListCursorAdapter(getActivity(), null, false) {
			private int nameIndex, senderIndex;
			private int addrIndex, subIndex;
			private int dateIndex, msgIdIndex, folderIdIndex;
			
		    protected void setupViewData(Cursor cursor, View... views) {
				nameIndex = cursor.getColumnIndex("display_name");
				senderIndex = cursor.getColumnIndex("personal");
				addrIndex = cursor.getColumnIndex("address");
				subIndex = cursor.getColumnIndex("subject");
				dateIndex = cursor.getColumnIndex("date");
				msgIdIndex = cursor.getColumnIndex("mailId");
				folderIdIndex = cursor.getColumnIndex("folderId");
				views[2].setVisibility(View.GONE);
		    }
		    
			protected String getTitle(Cursor cursor) {
				String strName = cursor.getString(senderIndex);
				if (strName == null || strName.equalsIgnoreCase("null")
						|| strName.equals("")) {
					strName = cursor.getString(nameIndex);
				}

				if (strName == null || strName.equalsIgnoreCase("null")
						|| strName.equals("")) {
					strName = cursor.getString(addrIndex);
				}
				return strName;
			}
			
			protected String getSubTitle(Cursor cursor) {
				String strSubject = cursor.getString(subIndex);
				if (strSubject == null || strSubject.equals("")) {
					strSubject = "<no subject>";
				}
				return strSubject;
			}
			
			protected String getDate(Cursor cursor) {
				String strDate = cursor.getString(dateIndex);
				return Util.isToday(strDate) ? Util.getTimeString(strDate) : Util.getFormatedDate(strDate);
			}
			
			protected String[] getIds(Cursor cursor) {
				return new String[] {cursor.getString(msgIdIndex), cursor.getString(folderIdIndex)};
		    }
		};
	}

	@Override
	protected Uri getCountTaskUri() {
		return EmailTaskContract.TASK_TILE_GET_EMAIL_FOLDERS;
	}

	@Override
	protected Uri getListTaskUri() {
		Uri.Builder reqBuilder = EmailTaskContract.TASK_TILE_GET_EMAILS_IN_FOLDER.buildUpon();
		reqBuilder.appendQueryParameter("FolderId", folderId);
	
	reqBuilder.appendQueryParameter("PageSize", String.valueOf(20));
		reqBuilder.appendQueryParameter("StartIndex",String.valueOf(0));
		return reqBuilder.build();
	}

}
