/*
 * Binds message rows from a cursor and opens the chosen message in a compose or detail screen.
 * newView inflates a row and resolves column indexes into shared fields that bindView then reads.
 * bindView picks the display name, subject, date, read style and status icons, and wires the row
 * tap and the checkbox. The CheckboxSelectionListener owns checkbox state and is queried on every
 * bind, so recycled rows show the right state. Navigation goes through MultipaneFragment.Callbacks
 * when the adapter was built with them, otherwise through startActivity.
 */
package com.pelvatix.email.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.ui.EmailComposeActivity;
import com.pelvatix.email.ui.EmailComposeFragment;
import com.pelvatix.email.ui.EmailDetailActivity;
import com.pelvatix.email.ui.EmailDetailFragment;
import com.pelvatix.email.ui.mp.MultipaneFragment;
import com.pelvatix.email.util.Util;
import com.pelvatix.oxygen.R;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class EmailListAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private int IDX_Name;
	private int IDX_Sender;
	private int IDX_Sender_Addr;
	private int IDX_Subject;
	private int IDX_Date;
	private int IDX_Unread;
	private int IDX_Replied;
	private int IDX_Forwarded;
	private int IDX_HasAttachment;
	private int IDX_FOLDER_ID;
	private int IDX_MESSAGE_ID;
	private int IDX_ActionType;
	private CheckboxSelectionListener listener;
	/**
	 * Set only by the callbacks constructor; while it is null, each selection starts an activity.
	 */
	MultipaneFragment.Callbacks callbacks = null;

	public EmailListAdapter(Context context, CheckboxSelectionListener listener) {

		super(context, null, 0);
		this.listener = listener;
	}

	public EmailListAdapter(MultipaneFragment.Callbacks callbacks,
			CheckboxSelectionListener listener) {
		// The callbacks object is also used as the Context, so the object passed here must be a
		// Context or the cast throws ClassCastException.
		super((Context) callbacks, null, 0);
		this.callbacks = callbacks;
		this.listener = listener;
	}

	@Override
	public void bindView(final View view, Context context,
			final Cursor cursor) {
		String dName = "";
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Position and cursor size are saved for subclasses that pass the row's place in the list,
		// as the search adapter does.
		holder.emailSelected = cursor.getPosition();
		holder.emailListCount = cursor.getCount();
		
		// For SentMail and Drafts rows, the name comes from the recipient address of the matching
		// Email record, found by mailId and folderId; this runs a query on every bind of such a
		// row.
		if (cursor.getString(IDX_FOLDER_ID).equals("SentMail")
				|| cursor.getString(IDX_FOLDER_ID).equals("Drafts")) {
			Email email = new Select()
					.from(Email.class)
					.where("mailId=? and folderId=?",
							cursor.getString(IDX_MESSAGE_ID),
							cursor.getString(IDX_FOLDER_ID)).executeSingle();
			if (email != null && email.recipient != null) {
				dName = email.recipient.address;
			}
		} else {
			dName = cursor.getString(IDX_Sender);
		}

		// Fallback order is sender name, then display_name, then address. The literal text "null"
		// counts as empty, so a stored "null" string is skipped too.
		if (dName == null || dName.equalsIgnoreCase("null") || dName.equals("")) {
			dName = cursor.getString(IDX_Name);
		}
		if (dName == null || dName.equalsIgnoreCase("null") || dName.equals("")) {
			dName = cursor.getString(IDX_Sender_Addr);
		}

		if (dName != null) {
			holder.TxtAddress.setText(dName);
		}

		String strSubject = cursor.getString(IDX_Subject);
		if (strSubject != null && !strSubject.equals(""))
			holder.TxtSubject.setText(strSubject);
		else {
			holder.TxtSubject.setText("<no subject>");
		}

		// Util decides whether the date string falls on today; today's messages show only the
		// time, older ones a formatted date.
		String strDate = cursor.getString(IDX_Date);
		if (Util.isToday(strDate)) {

			String strTime = Util.getTimeString(strDate);
			if (strTime != null)
				holder.TxtDateTime.setText(strTime);
		} else {
			String date = Util.getFormatedDate(strDate);
			if (date != null)
				holder.TxtDateTime.setText(date);
		}

		// Any positive hasAttachment value shows the clip icon; INVISIBLE, unlike GONE, still
		// reserves the icon's space, so rows keep the same layout.
		boolean hasAttachment = (cursor.getInt(IDX_HasAttachment) > 0) ? true
				: false;
		if (hasAttachment == true) {
			holder.ImgAttachment.setVisibility(View.VISIBLE);
		} else {
			holder.ImgAttachment.setVisibility(View.INVISIBLE);
		}

		// An unread value of 0 means read: read rows get normal type and the consumed background,
		// unread rows bold type and the plain background.
		boolean bRead = (cursor.getInt(IDX_Unread) == 0) ? true : false;
		if (bRead) {
			holder.TxtAddress.setTypeface(null);
			holder.TxtSubject.setTypeface(null);
			view.setBackgroundResource(R.drawable.listitem_background_consumed);

		} else {
			holder.TxtAddress.setTypeface(null, Typeface.BOLD);
			holder.TxtSubject.setTypeface(null, Typeface.BOLD);
			view.setBackgroundResource(R.drawable.listitem_background);

		}

		// Replied wins over forwarded when both flags are set; with neither, the icon is GONE and
		// frees its space.
		if (cursor.getInt(IDX_Replied) > 0) {
			holder.ImgStatus.setImageResource(R.drawable.btn_list_reply);
			holder.ImgStatus.setVisibility(View.VISIBLE);
		} else if (cursor.getInt(IDX_Forwarded) > 0) {
			holder.ImgStatus.setImageResource(R.drawable.btn_list_forward);
			holder.ImgStatus.setVisibility(View.VISIBLE);
		} else
			holder.ImgStatus.setVisibility(View.GONE);

		holder.messageId = cursor.getString(IDX_MESSAGE_ID);
		holder.folderId = cursor.getString(IDX_FOLDER_ID);

		// Outbox rows replace the name with the outgoing message's addresses. The list's toString,
		// e.g. "[ann, bob]", has its brackets cut off to give "ann, bob", and an empty list shows
		// an empty name.
		if (holder.folderId.equals("Outbox")) {
			EmailOutbox eOutbox = new EmailOutbox().getEmail(holder.folderId,
					holder.messageId);
			String to = "";

			if (eOutbox != null && eOutbox.detail != null) {
				List<String> addr = eOutbox.detail
						.getAddressAsStrings(EmailConstants.ADDR_TYPE_TO);

				if (addr.size() > 0) {
					String toAdd = addr.toString();
					to = toAdd.substring(1, toAdd.length() - 1);
				}
				holder.TxtAddress.setText(to);
			}
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onEmailSelection(v, holder);

			}

		});

		// Captured so that unchecking can restore the background that matches the row's read
		// state.
		final boolean consumed = bRead;

		// setChecked below runs with this new listener already attached. If the recycled
		// checkbox's state differs from the stored selection, onSelect or onDeselect is called
		// again for this message.
		holder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						final CheckBox cb = (CheckBox) buttonView;
						if (cb.isChecked()) {
							view.setBackgroundColor(Color
									.parseColor("#cfe9f3"));
							listener.onSelect(holder.messageId);

						} else {

							if (consumed) {
								view.setBackgroundResource(R.drawable.listitem_background_consumed);
							} else {

								view.setBackgroundResource(R.drawable.listitem_background);

							}
							listener.onDeselect(holder.messageId);

						}
					}

				});
		// Selected rows get the highlight colour on top of the read-state background set earlier.
		if (listener.isSelected(holder.messageId)) {
			view.setBackgroundColor(Color.parseColor("#cfe9f3"));

		}

		holder.checkBox.setChecked(listener.isSelected(holder.messageId));
		view.setSelected(true);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

		// Column indexes are read from the cursor here, for each new row, and shared by every
		// bind, so all cursors given to this adapter need the same columns.
		mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.email_list_item, null);

		final ViewHolder holder = new ViewHolder();

		holder.ImgAttachment = (ImageView) view
				.findViewById(com.pelvatix.sso.R.id.image1);
		holder.ImgAttachment.setImageResource(R.drawable.attach);

		holder.ImgStatus = (ImageView) view.findViewById(R.id.image2);

		holder.TxtAddress = (TextView) view
				.findViewById(com.pelvatix.sso.R.id.text1);
		holder.TxtSubject = (TextView) view
				.findViewById(com.pelvatix.sso.R.id.text2);

		holder.TxtDateTime = (TextView) view
				.findViewById(com.pelvatix.sso.R.id.text3);

		holder.checkBox = (CheckBox) view
				.findViewById(com.pelvatix.sso.R.id.checkBox);

		view.setTag(holder);

		IDX_Unread = cursor.getColumnIndex("unread");
		IDX_Replied = cursor.getColumnIndex("replied");
		IDX_Forwarded = cursor.getColumnIndex("isForwarded");
		IDX_Name = cursor.getColumnIndex("display_name");
		IDX_Sender = cursor.getColumnIndex("personal");
		IDX_Sender_Addr = cursor.getColumnIndex("address");
		IDX_Subject = cursor.getColumnIndex("subject");
		IDX_Date = cursor.getColumnIndex("date");
		IDX_HasAttachment = cursor.getColumnIndex("hasAttachment");
		IDX_ActionType = cursor.getColumnIndex("actionType");
		IDX_MESSAGE_ID = cursor.getColumnIndex("mailId");
		IDX_FOLDER_ID = cursor.getColumnIndex("folderId");

		return view;
	}

	/**
	 * The listener holds the selection; the adapter only reports checkbox changes and asks whether
	 * a message id is selected.
	 */
	public interface CheckboxSelectionListener {
		public void onSelect(String messageId);

		public void onDeselect(String messageId);

		public boolean isSelected(String messageId);
	}

	/**
	 * Per-row cache built in newView; messageId and folderId are refreshed on each bind and read
	 * by the tap handler.
	 */
	static class ViewHolder {
		TextView TxtAddress = null;
		TextView TxtSubject = null;
		TextView TxtDateTime = null;
		ImageView ImgAttachment = null;
		ImageView ImgStatus = null;
		CheckBox checkBox;
		String messageId = "";
		String folderId = "";
		int emailListCount = 0;
		int emailSelected = 0;
	}

	/**
	 * Picks the destination by folder: Drafts open in compose with DRAFT_MODE, Outbox opens in
	 * compose with OUTBOX_MODE after its status calls, and everything else opens in the detail
	 * view. Each branch builds one Bundle used as both fragment arguments and intent extras, so
	 * the pane and the activity receive the same keys.
	 */
	public void onEmailSelection(View v, ViewHolder holder) {

		if (holder.folderId.equals("Drafts")) {
			Bundle arg = new Bundle();
			arg.putString("MESSAGE_ID", holder.messageId);
			arg.putString("FOLDER_ID", holder.folderId);
			arg.putInt("MODE", EmailConstants.DRAFT_MODE);

			EmailComposeFragment composeFragment = new EmailComposeFragment();
			composeFragment.setArguments(arg);
			Intent intent = new Intent(v.getContext(),
					EmailComposeActivity.class);
			intent.putExtras(arg);
			if (callbacks != null) {
				callbacks.onItemSelected(composeFragment, intent);
			} else {
				v.getContext().startActivity(intent);
			}
		} else if (holder.folderId.equals("Outbox")) {

			// A held lock means the outbox is currently being sent
			ReentrantLock  aLock = EmailAction.getLock(); 
			// The toast path returns without waiting; the tap takes the lock only when it is
			// free.
			if( !aLock.tryLock()) {
				Toast.makeText(mContext, "This mail is in the process of being sent cannot be opened",
							   Toast.LENGTH_SHORT).show();
				return;
			}

			// The status calls run while the lock is held, and unlock sits in finally so an
			// exception cannot leave the lock held.
			try {
				EmailAction.getActionStatus("Outbox", holder.messageId, 4);
				EmailAction.setActionStatus(holder.folderId, holder.messageId, 4, 5);
			} finally {
				aLock.unlock();
			}

			Bundle arg = new Bundle();
			arg.putString("MESSAGE_ID", holder.messageId);
			arg.putString("FOLDER_ID", holder.folderId);
			arg.putInt("MODE", EmailConstants.OUTBOX_MODE);
			
			EmailComposeFragment composeFragment  = new EmailComposeFragment();
			composeFragment.setArguments(arg);
			Intent intent = new Intent(v.getContext(),
					EmailComposeActivity.class);
			intent.putExtras(arg);
			if (callbacks != null) {
				callbacks.onItemSelected(composeFragment, intent);
			} else {
				v.getContext().startActivity(intent);
			}
			
		} else {
			
			Bundle arg = new Bundle();
			arg.putString("MESSAGE_ID", holder.messageId);
			arg.putString("FOLDER_ID", holder.folderId);
			EmailDetailFragment detailFragment = new EmailDetailFragment();
			detailFragment.setArguments(arg);
			Intent intent = new Intent(v.getContext(),
					EmailDetailActivity.class);
			intent.putExtras(arg);
			if (callbacks != null) {
				callbacks.onItemSelected(detailFragment, intent);
			} else {
				v.getContext().startActivity(intent);
			}
		}

	}
}
