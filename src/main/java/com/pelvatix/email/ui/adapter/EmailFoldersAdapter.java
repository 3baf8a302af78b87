/*
 * Renders one row per folder from a cursor and routes row taps either to a selection callback or
 * to the message list screen. newView inflates the row, attaches a ViewHolder and reads the
 * cursor's column indexes into fields. bindView depends on those indexes, so a row must be created
 * before any bind, which CursorAdapter guarantees. Long presses on folders outside a fixed
 * system-folder set open a menu and then a confirmation that ends in the listener's deleteFolder.
 * The OnSelectListener is called in move mode and on delete, so it must be non-null for those
 * paths.
 */
package com.pelvatix.email.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.ui.EmailListActivity;
import com.pelvatix.oxygen.R;

public class EmailFoldersAdapter extends CursorAdapter {

	protected LayoutInflater mInflater;
	/**
	 * Column indexes are resolved from the cursor in newView and reused for every later bind;
	 * getColumnIndex yields -1 for a missing column.
	 */
	protected int IDX_FriendlyName;
	protected int IDX_FolderId;
	protected int IDX_TotalMessages;
	protected int IDX_TotalUnreadMessage;
	Context context;
	/**
	 * When true, a row tap reports the folder id to the listener instead of opening the message
	 * list.
	 */
	private boolean moveToMode = false;

	/**
	 * Shared across binds and overwritten each time; the click handlers capture the per-row copy
	 * taken right after, not this field.
	 */
	String folderName;
	private OnSelectListener listener = null;

	private static final String CLASSTAG = EmailFoldersAdapter.class
			.getSimpleName();

	public EmailFoldersAdapter(Context context, boolean moveToMode,
			EmailFoldersAdapter.OnSelectListener listener) {
		// A null cursor starts the adapter empty. Only content-observer registration is on;
		// the deprecated auto-requery flag stays off.
		super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
		this.moveToMode = moveToMode;
		this.listener = listener;
	}

	@Override
	public void bindView(View view, final Context context,
			final Cursor cursor) {

		// The holder was attached in newView and recycled views keep it, so bindView only
		// refreshes its contents.
		final ViewHolder holder = (ViewHolder) view.getTag();

		holder.totalMessageNumber = cursor.getString(IDX_TotalMessages);
		holder.totalUnreadMessageNumber = cursor
				.getString(IDX_TotalUnreadMessage);

		folderName = cursor.getString(IDX_FriendlyName);
		holder.folder.setText(folderName);
		// Copied into a final local so the click handler keeps this row's name even though the
		// folderName field changes on the next bind.
		final String clickedFolderName = folderName;

		// Only the folder whose display name is Inbox, in any case, shows unread and total counts.
		// For example, 3 unread of 40 renders as "3 New / 40" with "New" in smaller text.
		if (cursor.getString(IDX_FriendlyName).equalsIgnoreCase("Inbox")) {
			String tmp = "<font> " + holder.totalUnreadMessageNumber
					+ "<small> New</small> </font>/ "
					+ holder.totalMessageNumber;
			holder.folder_count.setText(Html.fromHtml(tmp));
		} else {
			holder.folder_count.setText(holder.totalMessageNumber);
		}

		// Stored on the holder so the click and long-click handlers read the id of whatever row
		// this view currently shows.
		holder.folderId = cursor.getString(IDX_FolderId);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Move mode only reports the id and does not navigate.
				if (moveToMode) {
					listener.onSelect(holder.folderId);
				} else {
					// Outside move mode a tap logs an analytics event carrying the folder id, then
					// opens EmailListActivity with the id and name as extras.
					Track.event("EMAIL", "Email_FolderList_View",
							"Native_Email_FetchingMail_List", holder.folderId);
					Intent intent = new Intent(v.getContext(),
							EmailListActivity.class);

					intent.putExtra("FOLDER_ID", holder.folderId);
					intent.putExtra("FOLDER_NAME", clickedFolderName);
					v.getContext().startActivity(intent);
				}
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {

						// System folders are matched by folder id, ignoring case, and cannot be
						// deleted; returning false leaves the long press unconsumed.
						if (holder.folderId.equalsIgnoreCase("Drafts")
								|| holder.folderId.equalsIgnoreCase("Inbox")
								|| holder.folderId
										.equalsIgnoreCase("SentMail")
								|| holder.folderId.equalsIgnoreCase("Sent")
								|| holder.folderId
										.equalsIgnoreCase("SpamDetector")
								|| holder.folderId.equalsIgnoreCase("Spam")
								|| holder.folderId.equalsIgnoreCase("Outbox")
								|| holder.folderId.equalsIgnoreCase("Trash")) {
							Log.d(CLASSTAG,
									"-------> Cannot delete system folder ");
							return false;
						}
						// A single-entry menu: picking any item leads to the confirmation dialog
						// below, since the item index is never checked.
						final CharSequence[] items = {
								
								 "Delete" 
								
								};

						AlertDialog.Builder builder = new AlertDialog.Builder(
								v.getContext());
						builder.setItems(items,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int item) {
										
										// Only the positive button logs the delete event and asks
										// the listener to delete the folder; Cancel and the back
										// key both just close the dialog.
										AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
									        builder.setTitle("").setMessage("Are you sure you want to delete folder?")
									                .setCancelable(true)
									                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									                    public void onClick(DialogInterface dialog, int id) {

									                    	Track.event("EMAIL", "Email_FolderList_View",
																"Native_Email_Delete_Folder", null);

									                    	listener.deleteFolder(holder.folderId);
									                    }
									                })
									                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									                    public void onClick(DialogInterface dialog, int id) {
									                        dialog.cancel();
									                    }
									                })
									                .setOnCancelListener(new DialogInterface.OnCancelListener() {
														
														@Override
														public void onCancel(DialogInterface dialog) {
															dialog.dismiss();
														}
													});
									 
									        AlertDialog alert = builder.create();
									        alert.show();
										
									   
									}
								}).show();

						// Returns true after showing the menu, so the long press is reported
						// as consumed.
						return true;
					}

				
		});

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Indexes are looked up for each created row and kept in fields shared by all rows, so
		// every cursor bound to this adapter is assumed to have the same column layout.
		mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.email_folders_item, null);

		new ViewHolder();
		ViewHolder holder = new ViewHolder();

		holder.folder = (TextView) view.findViewById(R.id.folder);
		holder.folder_count = (TextView) view.findViewById(R.id.folder_count);

		view.setTag(holder);

		IDX_FriendlyName = cursor.getColumnIndex("friendlyName");
		IDX_FolderId = cursor.getColumnIndex("folderId");
		IDX_TotalMessages = cursor.getColumnIndex("totalMessages");
		IDX_TotalUnreadMessage = cursor.getColumnIndex("totalUnreadMessage");

		return view;
	}

	/**
	 * onSelect fires on a tap in move mode; deleteFolder fires after the user confirms deletion.
	 */
	public interface OnSelectListener {
		public void onSelect(String folderId);
		public void deleteFolder(String folderId);
	}

	/**
	 * Per-row cache of the two text views and of the bound folder's id and count strings,
	 * refreshed on each bind.
	 */
	public static class ViewHolder {
		public TextView folder;
		public TextView folder_count;
		public String folderId;
		public String totalMessageNumber;
		public String totalUnreadMessageNumber;

	}

}
