/*
 * Turns typed or supplied email addresses into inline contact "handles" and suggests matches from
 * the device contacts as the user types. On each text change, the watcher records the token under
 * the cursor as the search term, and the adapter's filter queries the contacts Data table with it.
 * When a separator (comma, space or semicolon) is typed, addOrCheckSpannable finds the new token
 * after the last handle, validates it and covers it with an image span and a click span. Every
 * address that becomes a handle is also recorded in emailList, and detected deletions remove
 * entries from it. Rebuilt text is applied through a delayed post that then resets
 * isTextAdditionInProgress and checkValidation, so those flags stay set for the whole rebuild.
 */
package com.pelvatix.email.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.oxygen.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 
 * Email view of "To" field fetch contacts from address book as user types Showes email
 * id inside the text box ranked in order
 * 
 */
public class EmailAddrEditView extends MultiAutoCompleteTextView {
	protected final static String CLASSTAG = EmailAddrEditView.class.getSimpleName();
	private SimpleCursorAdapter adapter;
	private LayoutInflater layoutInflater;
	/**
	 * Used only by updateQuery to find the token being searched; the tokenizer installed on the
	 * widget in init is a separate instance.
	 */
	final SpaceTokenizer tokenizer = new SpaceTokenizer();
	private String newFilter = "";
	private String mSearchTerm = "";
	private Activity activity;
	/**
	 * Three are cleared by resetFlags, but isTextDeletedFromTouch is only read here. While
	 * isTextAdditionInProgress is true, the watcher skips both handle creation and deletion
	 * tracking. While checkValidation is false, new handles skip the email-format check.
	 */
	public boolean isCharaterAdded = true;
	public boolean isTextAdditionInProgress = false;
	public boolean checkValidation = true;
	public boolean isTextDeletedFromTouch = false;
	/**
	 * Cursor positions from before and after an edit; afterTextChanged uses them to cut the
	 * deleted text out of changeString.
	 */
	private int beforeChangeIndex = 0;
	private int afterChangeIndex = 0;
	/**
	 * Text length after the previous change, so onTextChanged can tell a growth from a deletion.
	 */
	private int stringLength = 0;
	private String changeString = "";
	private Context ctx;
	/**
	 * Addresses currently shown as handles, in insertion order; duplicates are kept because
	 * addEmail never checks.
	 */
	private ArrayList<String> emailList = new ArrayList<String>();
	/**
	 * Addresses of handles overlapped by the pending edit, captured before the text changes.
	 */
	private ArrayList<String> deletedHandles = new ArrayList<String>();

	public interface ContactsQuery {

		final static int QUERY_ID = 1;

		// A content URI for the Data table
		final static Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
		final static Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;

		// The selection/filter clause
		@SuppressLint("InlinedApi")
		final static String SELECTION = "(" + ContactsContract.Data.DATA1
				+ " LIKE ? "
				+ " OR "
				+ ContactsContract.Data.DISPLAY_NAME
				+ " LIKE ?) AND " + ContactsContract.Data.MIMETYPE + " = '"
				+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

		// The selection/query limit clause
		final static String Limits = "";

		// The sort order for the returned Cursor
		@SuppressLint("InlinedApi")
		final static String SORT_ORDER = (Util.hasHoneycomb() ? ContactsContract.Data.SORT_KEY_PRIMARY
				: ContactsContract.Contacts.DISPLAY_NAME)
				+ Limits;

		// The query projection (columns to fetch from the provider)
		@SuppressLint("InlinedApi")
		final static String[] PROJECTION = {
				ContactsContract.Data._ID,
				ContactsContract.Data.LOOKUP_KEY,
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.DATA1, };

		// The query projection (columns to fetch from the provider)
		@SuppressLint("InlinedApi")
		final static String[] PROJECTION_EMAIL = {
				ContactsContract.Data.LOOKUP_KEY,
				ContactsContract.Data.DATA1, };

		@SuppressLint("InlinedApi")
		final static String[] PROJECTION_DISPLAY_NAME = { ContactsContract.Data.DISPLAY_NAME };

		// The column index for the _ID column
		final static int ID = 0;

		/**
		 * Index 1 holds only for PROJECTION; in PROJECTION_EMAIL the lookup key is column 0, which
		 * is why getLookupKey finds the column by name.
		 */
		final static int LOOKUP_KEY = 1;

		// The column index for the DISPLAY_NAME column
		final static int DISPLAY_NAME = 2;

		// The column index for the email address column
		final static int ADDRESS = 3;

	}

	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String addedString = s.toString();
			// Handles only growth of non-blank text outside a rebuild. The character just before
			// the cursor decides whether a token was finished.
			if (!isTextAdditionInProgress && stringLength < addedString.length() && !TextUtils.isEmpty(addedString.trim())) {
				int startIndex = getSelectionEnd();
				// Clamped so charAt reads index 0 when the cursor is at the start instead of index
				// -1.
				if (startIndex < 1) {
					startIndex = 1;
				}
				String charAtStartIndex = Character.toString(addedString.charAt(startIndex - 1));
				if (charAtStartIndex.equals(",") || charAtStartIndex.equals(" ") || charAtStartIndex.equals(";")) {
					// Set before the rebuild so that the setText call inside setSpannableText does
					// not re-enter this path; resetFlags clears it afterwards.
					isTextAdditionInProgress = true;
					addOrCheckSpannable(s, startIndex);
				}
			}
			// Updated on every change, including during rebuilds, so the next comparison is always
			// against the latest length.
			stringLength = addedString.length();
			updateQuery(s, start);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Captured before the edit; for a backspace at cursor 10 this is 10 and
			// afterChangeIndex becomes 9, so the deleted text is changeString[9..10).
			beforeChangeIndex = getSelectionStart();
			changeString = s.toString();
			deletedHandles.clear();
			if (count > 0 && s instanceof Spanned) {
				Spanned spanned = (Spanned) s;
				for (ClickableSpan span : spanned.getSpans(start, start + count, ClickableSpan.class)) {
					deletedHandles.add(changeString.substring(spanned.getSpanStart(span), spanned.getSpanEnd(span)));
				}
			}
		}

		public void afterTextChanged(Editable s) {
			afterChangeIndex = getSelectionEnd();
			if (!isTextDeletedFromTouch && s.toString().length() < changeString.length()
					&& !isTextAdditionInProgress) {
				String deletedString = "";
				// If the cursor ends up after its earlier position, substring throws;
				// deletedString then stays empty.
				try {
					deletedString = changeString.substring(afterChangeIndex, beforeChangeIndex);
				} catch (Exception e) {

				}
				if (deletedString.length() > 0 && deletedString.contains(",")) {
					deletedString = deletedString.replace(",", "");
				}
				if (!TextUtils.isEmpty(deletedString.trim())) {
					// ArrayList.remove drops only the first equal entry and does nothing when no
					// entry equals the deleted text.
					deleteEmail(deletedString);
				}
				for (String handle : deletedHandles) {
					deleteEmail(handle);
				}
			}
		}
	};

	public EmailAddrEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException here.
		activity = (Activity) context;
		init(context);
	}

	/**
	 * @see android.widget.AutoCompleteTextView#AutoCompleteTextView(Context,
	 *      AttributeSet)
	 */
	public EmailAddrEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		init(context);
	}

	/**
	 * This method initializes the EmailAddrEditView instance
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// Get the LayoutInflator service
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Create adapter
		adapter = new SimpleCursorAdapter(activity, R.layout.address_list_item, null,
				new String[] { ContactsQuery.PROJECTION[ContactsQuery.DISPLAY_NAME],
						ContactsQuery.PROJECTION[ContactsQuery.ADDRESS] }, new int[] { R.id.name, R.id.email }, 0);
		adapter.setDropDownViewResource(R.layout.address_list_item);
		// A picked suggestion is turned into its email address, which is the text replaceText
		// inserts.
		this.adapter.setCursorToStringConverter(new CustomCursorConverter());

		// Filter
		this.adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Ignores the constraint the adapter passes and queries with mSearchTerm as last
				// set by updateQuery.
				return getQueryResults();
			}
		});

		this.setAdapter(adapter);
		this.setTokenizer(new SpaceTokenizer());
		this.addTextChangedListener(textWatcher);
		ctx = context;
	}

	/**
	 * Each address is followed by ';'; for example, [a@x, b@y] gives "a@x;b@y;", and an empty list
	 * gives an empty string.
	 */
	public String getAddressString() {
		StringBuffer sBuff = new StringBuffer();
		for (String email : emailList) {
			sBuff.append(email+";");
		}
		return sBuff.toString();
	}

	public void addAddressString(String addressStr) {
		if (addressStr != null) {
			// A LinkedHashMap removes duplicate addresses but keeps their first-seen order; values
			// stay null, so handles get no supplied display name.
			LinkedHashMap<String, String> eMap = new LinkedHashMap<String, String>();
			checkValidation = false;
			// The existing addresses are merged with the new ones and the list is cleared, so
			// populateText records each unique address exactly once.
			String s = getAddressString()+addressStr;
			emailList.clear();
			// Semicolons, commas and spaces all act as separators; "a@x;b@y, a@x" yields the keys
			// a@x and b@y, and the empty pieces between adjacent separators are skipped.
			String[] eIds = s.replaceAll(";", " ").replaceAll(",", " ").split(" ");
			for (String eId : eIds) {
				if (eId.length() > 0) {
					eMap.put(eId, null);
				}
			}
			populateText(eMap);
		}
	}

	public void addAddresses(HashMap<String, String> addMap) {
		if (addMap != null) {
			// emailList is cleared here, since populateText replaces the field with only these
			// addresses.
			checkValidation = false;
			emailList.clear();
			populateText(addMap);
		}
	}

	private void populateText(HashMap<String, String> addMap) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// Order follows the map's key order, which is insertion order only when a LinkedHashMap is
		// passed.
		for (final String eId : addMap.keySet()) {
			SpannableString ss = new SpannableString(eId);
			BitmapDrawable bmpDrawable = getBitmapFromHandle(eId);
			// The image span hides the raw address behind the rendered handle, and the click span
			// over the same range opens the contact.
			ss.setSpan(new ImageSpan(bmpDrawable), 0, eId.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			setMovementMethod(LinkMovementMethod.getInstance());
			final String refId=eId;
			final String refName=addMap.get(refId);
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Util.displayContact(activity, widget, refId, refName);
				}
			};

			ss.setSpan(clickSpan,0,eId.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ssb.append(ss);
			ssb.append(new SpannableString(" "));
			addEmail(eId);
		}
		// Replaces the whole field with the rebuilt handles, so text that was typed but not yet
		// turned into a handle is dropped.
		setSpannableText(ssb);
	}

	public class CustomSpaceTokenizer extends SpaceTokenizer {
		@Override
		public CharSequence terminateToken(CharSequence text) {
			CharSequence charSequence = super.terminateToken(text);
			// Cuts the last character off whatever the base tokenizer's terminateToken returns.
			return charSequence.subSequence(0, charSequence.length() - 1);
		}
	}

	public static class CustomCursorConverter implements SimpleCursorAdapter.CursorToStringConverter {
		public CharSequence convertToString(Cursor theCursor) {
			return theCursor.getString(theCursor.getColumnIndex(ContactsQuery.PROJECTION[ContactsQuery.ADDRESS]));
		}
	}

	private Cursor getQueryResults() {
		// The search criteria selection clause
		String srchstr;
		if (mSearchTerm == null) {
			srchstr = "";
		} else {
			// Wraps the term in % so LIKE matches it anywhere in the address or the name; "bob"
			// matches "jim.bob@x".
			srchstr = '%' + mSearchTerm + '%';
		}
		// Create a new array of selection arguments
		String[] selectArgs = { srchstr, srchstr };
		Log.e(CLASSTAG, "mSearchTerm=" + mSearchTerm + "; selectargs=" + selectArgs[0]);

		// Does a query against the table and returns a Cursor object
		// restricted to email rows matching the address or display name
		Cursor aResult = getContext().getContentResolver().query(
				ContactsQuery.CONTENT_URI, ContactsQuery.PROJECTION,
				ContactsQuery.SELECTION, selectArgs, ContactsQuery.SORT_ORDER);

		return aResult;
	}

	private String getLookupKey(String value) {
		String result = null;
		// Create a new array of selection arguments
		String[] selectArgs = { value, value };
		// Does a query against the table and returns a Cursor object
		Cursor aResult = getContext().getContentResolver().query(
				ContactsQuery.CONTENT_URI, ContactsQuery.PROJECTION_EMAIL,
				ContactsQuery.SELECTION, selectArgs, ContactsQuery.SORT_ORDER);
		if (aResult != null) {
			if (aResult.getCount() > 0) {
				aResult.moveToFirst();
				result = aResult.getString(aResult
						.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
			}
			aResult.close();
		}
		return result;
	}

	private String getName(String aLookupKey) {
		String name = null;
		// lookupContact resolves the lookup key to the contact's current URI before the display
		// name is read.
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_LOOKUP_URI,
				Uri.encode(aLookupKey));
		Uri contactUri = ContactsContract.Contacts.lookupContact(getContext()
				.getContentResolver(), lookupUri);
		Cursor cur = getContext().getContentResolver().query(contactUri,
				ContactsQuery.PROJECTION_DISPLAY_NAME, null, null, null);
		if (cur.moveToFirst()) {
			name = cur.getString(cur
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}
		cur.close();
		return name;
	}

	private Bitmap getPhoto(String aLookupKey) {
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_LOOKUP_URI,
				Uri.encode(aLookupKey));
		InputStream input = ContactsContract.Contacts
				.openContactPhotoInputStream(getContext()
						.getContentResolver(), lookupUri);
		// A null stream means the contact has no photo, and the caller then keeps the default
		// handle image.
		if (input == null) {
			return null;
		}
		Bitmap bm = BitmapFactory.decodeStream(input);
		try {
			input.close();
		} catch (IOException e) {
		}
		return bm;
	}

	/*
	 * Updates the search term used by the filter query with the newly typed text
	 */
	private void updateQueryList(final String newText) {
		// Sets the newFilter to the text entered in the UI. The disables the
		// "null" display
		// if nothing has been entered.
		newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		Log.e(CLASSTAG, "searchTerm=" + (mSearchTerm == null ? "null" : mSearchTerm));
		Log.e(CLASSTAG, "newFilter=" + (newFilter == null ? "null" : newFilter));
		// If the new filter is the same as the old filter, non-op
		if ((mSearchTerm != null || newFilter != null) && !(mSearchTerm != null && mSearchTerm.equals(newFilter))) {

			mSearchTerm = newFilter;
		}
	}

	/**
	 * Finds the token around the given position and uses it as the new search
	 * term.
	 */
	private void updateQuery(CharSequence s, final int start) {
		// Find the word that is being edited then update the query.
		int st = tokenizer.findTokenStart(getText().toString(), start);
		int ed = tokenizer.findTokenEnd(getText().toString(), start);
		String typedStr = getText().toString().substring(st, ed);
		Log.e(CLASSTAG, "typedStr='" + typedStr + "' newFilter=" + (s == null ? "null" : newFilter));
		this.updateQueryList(typedStr);
	}

	@Override
	protected void replaceText(CharSequence text) {
		// Suggestion text inserted here bypasses the email-format check for any handle built
		// before resetFlags runs.
		checkValidation = false;
		super.replaceText(text);
	}

	private void addOrCheckSpannable(CharSequence s, int startIndex) {
		boolean checkSpannable = false;
		int selectionEnd;
		String overallString;
		if (s == null) {
			checkSpannable = true;
			s = getText();
			selectionEnd = getSelectionEnd();
			// if selectionEnd is = to 0 then index to check span is at 1st
			// index
			if (selectionEnd < 1) {
				selectionEnd = 1;
			}
			overallString = getText().toString();
			if (TextUtils.isEmpty(overallString.trim())) {
				return;
			}
		} else {
			overallString = s.toString();
			selectionEnd = startIndex - 1;
		}

		int spanEnd = 0;

		// Walks back from just before the separator to the previous separator, if any; without
		// one, the token starts at 0.
		for (int i = selectionEnd - 1; i >= 0; i--) {
			Character c = overallString.charAt(i);
			if (c == ' ' || c == ',' || c == ';') {
				// there is space or comma encountered
				spanEnd = i;
				break;
			}
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder(s);
		// Check if cursor is last character of text or not
		boolean addedFromFirst;
		int cursorCurrentPoint = getSelectionEnd();
		// If the cursor is not at the end, the edit is in the middle, so only handles before the
		// token are considered; otherwise all handles are.
		if (cursorCurrentPoint < overallString.length()) {
			addedFromFirst = true;
		} else {
			addedFromFirst = false;
		}
		ClickableSpan[] spans = ssb.getSpans(0, (addedFromFirst ? spanEnd : ssb.length()), ClickableSpan.class);
		boolean someUnknownChange = false;
		if (spans.length > 0) {
			ClickableSpan underlineSpan = spans[spans.length - 1];
			int checkSpan = ssb.getSpanEnd(underlineSpan);
			ClickableSpan span = spans[0];
			// this is the way to get the end position of most extended span
			int k = 0;
			// The token begins after the furthest handle end, whatever the order of the spans in
			// the array.
			for (int m = 0; m < spans.length; m++) {
				ClickableSpan someSpan = spans[m];
				int end = ssb.getSpanEnd(someSpan);
				if (k < end) {
					k = end;
				}
			}
			spanEnd = k;
			
			if (spanEnd < overallString.length()) {
				Character c = overallString.charAt(spanEnd);
				// A separator right after the last handle is stepped over so that it stays outside
				// the new token.
				if (c == ' ' || c == ',' || c == ';') {
					spanEnd++;
				} else {
					// Without a separator, a space is inserted after the handle. This shifts ssb
					// by one, so selectionEnd moves and reads from the unshifted overallString use
					// offsets lowered by one.
					ssb.insert(spanEnd, " ");
					spanEnd++;
					selectionEnd++;
					someUnknownChange = true;
				}
			}
		}

		if (selectionEnd > -1 && spanEnd > -1) {
			ClickableSpan[] usedSpans;
			if (checkSpannable) {
				if (someUnknownChange) {
					usedSpans = ssb.getSpans(spanEnd - 1, (selectionEnd - 1), ClickableSpan.class);
				} else {
					usedSpans = ssb.getSpans(spanEnd, (selectionEnd), ClickableSpan.class);
				}
				if (usedSpans.length <= 0 && selectionEnd > spanEnd) {
					// here goes the contact deleted from address book
					ssb.replace(spanEnd, selectionEnd, "");
				}
			} else {

				// Skips empty tokens: when the new separator follows the previous one directly,
				// for example spanEnd 6 and selectionEnd 6, the gap is 1 and nothing is built.
				if (Math.abs((spanEnd - 1) - selectionEnd) > 1) {
					String userInputString;
					if (someUnknownChange) {
						userInputString = overallString.substring(spanEnd - 1, selectionEnd - 1);
					} else {
						userInputString = overallString.substring(spanEnd, selectionEnd);
					}

					if (userInputString.trim().length() == 0) {
						// Removes the blank token together with the separator at selectionEnd.
						ssb.replace(spanEnd, selectionEnd + 1, "");
					} else {
						if (userInputString.charAt(userInputString.length() - 1) == ' ' && spanEnd - 1 >= 0
								&& selectionEnd - 1 >= 0) {
							userInputString = overallString.substring(spanEnd - 1, selectionEnd - 1);
						}
						if (checkValidation) {
							if (Util.isEmailValid(userInputString)) {
								BitmapDrawable bmpDrawable = getBitmapFromHandle(userInputString);
								// The span stops before the separator, which stays as plain text
								// after the handle.
								ssb.setSpan(new ImageSpan(bmpDrawable), spanEnd, selectionEnd,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

								setMovementMethod(LinkMovementMethod.getInstance());
								final String value=userInputString;
								ClickableSpan clickSpan = new ClickableSpan() {
									@Override
									public void onClick(View widget) {
										Util.displayContact(activity, widget, value, null);
									}
								};

								ssb.setSpan(clickSpan,spanEnd,selectionEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								addEmail(userInputString);
							} else {
								// Removes the invalid token and its separator, then tells the
								// user.
								ssb.replace(spanEnd, selectionEnd + 1, "");
								Toast.makeText(ctx, "Enter valid email address",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Validation is off after replaceText or the addAddress methods, so
							// the handle is built without the format check.
							BitmapDrawable bmpDrawable = getBitmapFromHandle(userInputString);
							ssb.setSpan(new ImageSpan(bmpDrawable), spanEnd, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


							setMovementMethod(LinkMovementMethod.getInstance());
							final String value=userInputString;
							ClickableSpan clickSpan = new ClickableSpan() {
								@Override
								public void onClick(View widget) {
									Util.displayContact(activity, widget, value, null);
								}
							};

							ssb.setSpan(clickSpan,spanEnd,selectionEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							addEmail(userInputString);
						}
					}
				}
				// Always reapplied, even when nothing changed, because the delayed task's
				// resetFlags is what clears isTextAdditionInProgress, which was set before this
				// call.
				setSpannableText(ssb);
			}
		}
	}

	public void setSpannableText(final Spannable ssb) {
		// Applies the text after a 20ms delay
		final Handler handler = new Handler();
		// The Handler is bound to the calling thread's Looper, so the text is set on that thread
		// about 20 ms later, after the current watcher callback has returned.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The flag is set while setText runs, so the watcher callbacks it triggers skip
				// handle creation and deletion tracking.
				isTextAdditionInProgress = true;
				setText(ssb);
				setSelection(getText().toString().length());
				resetFlags(); // flags are reset after the text is set
			}
		}, 20);
	}

	private BitmapDrawable getBitmapFromHandle(String message) {
		View view = layoutInflater.inflate(R.layout.email_handle, null);
		String lookupKey = getLookupKey(message);

		// With a matching contact, the handle shows the contact's name and, when one exists, its
		// photo; otherwise it shows the raw text.
		if (!TextUtils.isEmpty(lookupKey)) {
			((TextView) view.findViewById(R.id.eText)).setText(getName(lookupKey));
			// Loading the contact photo may throw; failures are ignored
			Bitmap bm = null;
			try {
				bm = getPhoto(lookupKey);
			} catch (Exception e) {
			}
			if (bm != null) {
				((ImageView) view.findViewById(R.id.eImg)).setVisibility(VISIBLE);
				((ImageView) view.findViewById(R.id.eImg)).setImageBitmap(bm);
			}
		} else {
			((TextView) view.findViewById(R.id.eText)).setText(message);
		}
		BitmapDrawable bitmapDrawable = (BitmapDrawable) Util.extractBitmapFromTextView(activity, view);
		// Width is narrowed to 90%, for example an intrinsic 200 px becomes 180 px, while the
		// height is unchanged.
		bitmapDrawable.setBounds(0, 0, (int) (bitmapDrawable.getIntrinsicWidth() * 0.9), bitmapDrawable.getIntrinsicHeight());
		return bitmapDrawable;
	}

	public void resetFlags() {
		isTextAdditionInProgress = false;
		checkValidation = true;
	}

	private void addEmail(String value) {
		emailList.add(value);
	}

	private void deleteEmail(String value) {
		emailList.remove(value);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// On losing focus, a trailing separator is added so that the text watcher can treat an
		// unfinished last token as complete.
		if (!focused && this.length() > 0) {
			char c = getText().charAt(this.length() - 1);
			if (!(c == ' ' || c == ';' || c == ',')) {
				append(" ");
			}
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rValue = false;
		try {
			// Stops parent views from taking over the gesture until the finger lifts; any
			// exception is printed and the touch reported as unhandled.
			this.getParent().requestDisallowInterceptTouchEvent(true);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:

				this.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
			rValue = super.onTouchEvent(event);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rValue;

	}
}
