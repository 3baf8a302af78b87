/*
 * Writes a new email, a reply, a reply to all or a forward, reopens a Drafts or Outbox mail, and
 * takes in text and files shared from other screens and apps. The arguments are the launching
 * intent's extras: MODE (EmailConstants NEW_MODE to OUTBOX_MODE), MESSAGE_ID, FOLDER_ID and
 * EVENT_SOURCE of the mail it starts from, and the share extras (subject, text or HTML text,
 * addresses and streams). The original mail is read from Email, EmailSearch (event source SEARCH)
 * or EmailOutbox; when its details are not stored yet, they are fetched first. Send and Save draft
 * put the form into a TASK_SEND_EMAIL or TASK_SAVE_EMAIL_DRAFT request whose query parameters
 * carry the EmailDataContract.Email_Fields names that EmailOutbox reads: addresses and attachments
 * as ";"-lists, the body as HTML, and the original mail's id, folder and action type. The units
 * queue the mail in the Outbox and the sync sends it. An attachment is a local file path, or the
 * name of an attachment of the original mail that a forward or draft passes on. An Outbox mail is
 * on hold while it is open here; leaving without sending puts it back in the send queue.
 */
package com.pelvatix.email.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.data.EmailDataContract.Email_Fields;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.model.AddressInfo;
import com.pelvatix.email.model.Attachment;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailDetail;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.email.model.EmailUserProfile;
import com.pelvatix.email.util.EmailAddrEditView;
import com.pelvatix.email.util.EmailQueryTask;
import com.pelvatix.email.util.EmailQueryTask.EmailResultCallback;
import com.pelvatix.email.util.Util;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class EmailComposeFragment extends SherlockFragment {

	private static final int FILE_PICKER_RESULT = 1;

	/**
	 * Action type of a mail sent from a reopened draft; the send and draft units then pass the
	 * draft's own attachments on, as they do for a forward.
	 */
	private static final String SEND_ACTION_TYPE_DRAFT = "d";

	private EmailAddrEditView toView;
	private EmailAddrEditView ccView;
	private EmailAddrEditView bccView;
	private EditText subjectView;
	private EditText bodyView;
	private WebView quotedView;
	private RelativeLayout attachContainer;
	private LinearLayout attachmentList;
	private ProgressDialog progressDialog;

	private int mode = EmailConstants.NEW_MODE;
	private String mailId = "";
	private String folderId = "";
	private String evtSource = "";

	/**
	 * What the request tells the units about the mail this one starts from.
	 */
	private String action = EmailConstants.SEND_ACTION_TYPE_NEW;
	private String oMailId = "";
	private String oFolderId = "";

	/**
	 * The original message in HTML, shown under the new text and appended to it when sent; empty
	 * for new mails, drafts and Outbox mails, whose whole body is in the editor.
	 */
	private String quotedHtml = "";

	/**
	 * In the order shown. filePath holds a local path, or for a passed-on attachment its name on
	 * the server; actualFileName and size are for display and the size limits.
	 */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();

	/**
	 * The form as filled in for the user, compared on leaving to tell whether anything changed.
	 */
	private String initialState = "";

	/**
	 * The details task is requested at most once, and the form is filled from the original mail
	 * at most once; details tasks of other screens or other mails are not taken as its answer.
	 */
	private boolean detailsRequested = false;
	private boolean originalLoaded = false;
	private boolean sendRequested = false;

	private TaskStatusListener sendTaskListener = new TaskStatusListener() {
		@Override
		public void onStarted(Bundle data) {
			if (isFragmentAvailable()) {
				showProgress("Sending email...");
			}
		}

		@Override
		public void onSuccess(Bundle data) {
			if (isFragmentAvailable()) {
				Toast.makeText(getActivity(), "Email moved to Outbox for sending.", Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			// The form stays as it was, so the user can send again.
			sendRequested = false;
			if (isFragmentAvailable()) {
				showError(ex);
			}
		}

		@Override
		public void onCanceled(Bundle data) {
			sendRequested = false;
		}

		@Override
		public void onFinished(Bundle data) {
			hideProgress();
		}
	};

	private TaskStatusListener saveDraftTaskListener = new TaskStatusListener() {
		@Override
		public void onStarted(Bundle data) {
			if (isFragmentAvailable()) {
				showProgress("Saving draft...");
			}
		}

		@Override
		public void onSuccess(Bundle data) {
			if (isFragmentAvailable()) {
				Toast.makeText(getActivity(), "Email saved to Drafts.", Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			if (isFragmentAvailable()) {
				showError(ex);
			}
		}

		@Override
		public void onFinished(Bundle data) {
			hideProgress();
		}
	};

	/**
	 * The original mail's details were fetched, or could not be; either way the form is filled
	 * from what is stored now.
	 */
	private TaskStatusListener detailsTaskListener = new TaskStatusListener() {
		@Override
		public void onSuccess(Bundle data) {
			if (isFragmentAvailable() && detailsRequested && !originalLoaded && isOwnDetails(data)) {
				loadOriginal();
			}
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			if (isFragmentAvailable() && detailsRequested && !originalLoaded && isOwnDetails(data)) {
				showError(ex);
				loadOriginal();
			}
		}

		@Override
		public void onFinished(Bundle data) {
			if (detailsRequested && !originalLoaded && isOwnDetails(data)) {
				hideProgress();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		if (args != null) {
			mode = args.getInt("MODE", EmailConstants.NEW_MODE);
			mailId = getString(args.getString("MESSAGE_ID"));
			folderId = getString(args.getString("FOLDER_ID"));
			evtSource = getString(args.getString("EVENT_SOURCE"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.email_compose, null);
		toView = (EmailAddrEditView) view.findViewById(R.id.composeTo);
		ccView = (EmailAddrEditView) view.findViewById(R.id.composeCc);
		bccView = (EmailAddrEditView) view.findViewById(R.id.composeBcc);
		subjectView = (EditText) view.findViewById(R.id.composeSubject);
		bodyView = (EditText) view.findViewById(R.id.composeBody);
		quotedView = (WebView) view.findViewById(R.id.composeQuoted);
		attachContainer = (RelativeLayout) view.findViewById(R.id.attachContainer);
		attachmentList = (LinearLayout) view.findViewById(R.id.attachmentList);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mode == EmailConstants.NEW_MODE) {
			populateFromShare(getArguments());
			initialState = getFormState();
		} else {
			loadOriginal();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TaskManager.registerListener(EmailTaskContract.TASK_SEND_EMAIL,
				sendTaskListener);
		TaskManager.registerListener(EmailTaskContract.TASK_SAVE_EMAIL_DRAFT,
				saveDraftTaskListener);
		TaskManager.registerListener(EmailTaskContract.TASK_GET_EMAIL_DETAILS,
				detailsTaskListener);
	}

	@Override
	public void onDetach() {
		TaskManager.unregisterListener(sendTaskListener);
		TaskManager.unregisterListener(saveDraftTaskListener);
		TaskManager.unregisterListener(detailsTaskListener);
		hideProgress();
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// An Outbox mail left in any other way than through Send goes back into the send queue.
		if (getActivity() != null && getActivity().isFinishing()) {
			releaseOutboxMail();
		}
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.email_menu_compose, menu);
		// An Outbox mail is already queued; it can only be sent again or left.
		if (mode == EmailConstants.OUTBOX_MODE) {
			MenuItem item = menu.findItem(R.id.menuEmailSaveDraft);
			if (item != null) {
				item.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuEmailSend) {
			sendEmail();
			return true;
		} else if (item.getItemId() == R.id.menuEmailAttach) {
			launchFilePicker();
			return true;
		} else if (item.getItemId() == R.id.menuEmailSaveDraft) {
			saveDraft();
			return true;
		} else if (item.getItemId() == R.id.menuEmailDiscard) {
			discard();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by EmailComposeActivity for the Back key. Unchanged forms close at once. A changed
	 * form asks whether to save it as a draft, or, for an Outbox mail, whether to drop the
	 * changes.
	 */
	public void onBackPressed() {
		if (!isFragmentAvailable()) {
			return;
		}
		if (!isFormChanged()) {
			discard();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("").setCancelable(true);
		if (mode == EmailConstants.OUTBOX_MODE) {
			builder.setMessage("Discard your changes? The email stays in the Outbox.")
					.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							discard();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		} else {
			builder.setMessage("Save this email as a draft?")
					.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							saveDraft();
						}
					})
					.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							discard();
						}
					});
		}
		if (!getActivity().isFinishing()) {
			builder.create().show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_PICKER_RESULT && resultCode == Activity.RESULT_OK
				&& data != null && data.getData() != null) {
			addLocalAttachment(data.getData());
		}
	}

	/*
	 * ###########################################################
	 * Filling the form
	 * ###########################################################
	 */

	/**
	 * Reads the mail the compose starts from on a worker thread and fills the form with it.
	 */
	private void loadOriginal() {
		if (mode == EmailConstants.OUTBOX_MODE) {
			new EmailQueryTask<EmailOutbox>(new EmailOutbox(), new EmailResultCallback<EmailOutbox>() {
				@Override
				public void onResult(EmailOutbox email) throws Exception {
					if (isFragmentAvailable() && !originalLoaded) {
						if (email != null) {
							populateFromOutbox(email);
						} else {
							showNotFound();
						}
					}
				}
			}).execute(folderId, mailId);
		} else if (EmailConstants.EVENT_SOURCE_SEARCH.equals(evtSource)) {
			new EmailQueryTask<EmailSearch>(new EmailSearch(), new EmailResultCallback<EmailSearch>() {
				@Override
				public void onResult(EmailSearch email) throws Exception {
					if (isFragmentAvailable() && !originalLoaded) {
						if (email != null) {
							populateFromOriginal(email.sender, email.subject, email.date, email.detail);
						} else {
							showNotFound();
						}
					}
				}
			}).execute(folderId, mailId);
		} else {
			new EmailQueryTask<Email>(new Email(), new EmailResultCallback<Email>() {
				@Override
				public void onResult(Email email) throws Exception {
					if (isFragmentAvailable() && !originalLoaded) {
						if (email != null) {
							populateFromOriginal(email.sender, email.subject, email.date, email.detail);
						} else {
							showNotFound();
						}
					}
				}
			}).execute(folderId, mailId);
		}
	}

	private void showNotFound() {
		originalLoaded = true;
		Toast.makeText(getActivity(), "The email could not be loaded.", Toast.LENGTH_LONG).show();
		initialState = getFormState();
	}

	/**
	 * Fills the form from a received mail or a Drafts mail. Without stored details the details
	 * task is requested once, and its listener comes back here.
	 */
	private void populateFromOriginal(AddressInfo sender, String subject, String date, EmailDetail detail) {
		if (detail == null && !detailsRequested) {
			detailsRequested = true;
			Uri.Builder reqBuilder = EmailTaskContract.TASK_GET_EMAIL_DETAILS.buildUpon();
			reqBuilder.appendQueryParameter("FolderId", folderId);
			reqBuilder.appendQueryParameter("MessageId", mailId);
			reqBuilder.appendQueryParameter("event_source", evtSource);
			TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
			showProgress("Loading email...");
			return;
		}

		originalLoaded = true;
		oMailId = mailId;
		oFolderId = folderId;
		String subj = getString(subject);
		String selfAddress = getSelfAddress();

		if (mode == EmailConstants.REPLY_MODE || mode == EmailConstants.REPLY_TO_ALL_MODE) {
			action = (mode == EmailConstants.REPLY_MODE) ? EmailConstants.SEND_ACTION_TYPE_REPLY
					: EmailConstants.SEND_ACTION_TYPE_REPLY_ALL;
			LinkedHashMap<String, String> toMap = new LinkedHashMap<String, String>();
			if (sender != null && !TextUtils.isEmpty(sender.address)) {
				toMap.put(sender.address, sender.personal);
			}
			LinkedHashMap<String, String> ccMap = new LinkedHashMap<String, String>();
			if (mode == EmailConstants.REPLY_TO_ALL_MODE && detail != null) {
				// Everyone else on the original, without the user's own address.
				addAddressInfos(toMap, detail.toList, selfAddress);
				addAddressInfos(ccMap, detail.ccList, selfAddress);
				ccMap.keySet().removeAll(toMap.keySet());
			}
			addToField(toView, toMap);
			addToField(ccView, ccMap);
			subjectView.setText(addPrefix("Re: ", subj, new String[] { "re:" }));
			setQuotedHtml(buildQuotedHtml("-------- Original Message --------", sender, subj, date, detail));
			bodyView.requestFocus();
		} else if (mode == EmailConstants.FORWARD_MODE) {
			action = EmailConstants.SEND_ACTION_TYPE_FORWARD;
			subjectView.setText(addPrefix("Fw: ", subj, new String[] { "fw:", "fwd:" }));
			if (detail != null) {
				addServerAttachments(detail.attachments);
			}
			setQuotedHtml(buildQuotedHtml("-------- Forwarded Message --------", sender, subj, date, detail));
			toView.requestFocus();
		} else if (mode == EmailConstants.DRAFT_MODE) {
			action = SEND_ACTION_TYPE_DRAFT;
			subjectView.setText(subj);
			if (detail != null) {
				addToField(toView, detail.toList);
				addToField(ccView, detail.ccList);
				addToField(bccView, detail.bccList);
				setBodyHtml(detail.bodyhtml);
				addServerAttachments(detail.attachments);
			}
		}
		initialState = getFormState();
	}

	/**
	 * Fills the form from a mail waiting in the Outbox. Sending it again replaces that copy, which
	 * is why the request names the Outbox copy as the original.
	 */
	private void populateFromOutbox(EmailOutbox email) {
		originalLoaded = true;
		action = getString(email.action);
		oMailId = mailId;
		oFolderId = EmailConstants.OUTBOX_FOLDER_ID;
		evtSource = getString(email.eventSrc);
		subjectView.setText(getString(email.subject));
		if (email.detail != null) {
			addToField(toView, email.detail.toList);
			addToField(ccView, email.detail.ccList);
			addToField(bccView, email.detail.bccList);
			setBodyHtml(email.detail.bodyhtml);
			if (email.detail.attachments != null) {
				for (Attachment att : email.detail.attachments) {
					if (!TextUtils.isEmpty(att.filePath)) {
						File file = new File(att.filePath);
						Attachment entry = new Attachment(att.filePath);
						entry.actualFileName = file.getName();
						entry.size = att.filePath.contains("/") ? file.length() : att.size;
						addAttachment(entry);
					}
				}
			}
		}
		initialState = getFormState();
	}

	/**
	 * Share extras: subject, HTML text or text (taken as HTML, with its line breaks kept),
	 * addresses, and one or more streams as attachments.
	 */
	private void populateFromShare(Bundle args) {
		if (args == null) {
			return;
		}
		CharSequence subject = args.getCharSequence(Intent.EXTRA_SUBJECT);
		if (subject != null) {
			subjectView.setText(subject);
		}
		CharSequence html = args.getCharSequence(Intent.EXTRA_HTML_TEXT);
		CharSequence text = args.getCharSequence(Intent.EXTRA_TEXT);
		if (!TextUtils.isEmpty(html)) {
			setBodyHtml(html.toString());
		} else if (!TextUtils.isEmpty(text)) {
			setBodyHtml(text.toString().replace("\n", "<br>"));
		}
		addToField(toView, args.getStringArray(Intent.EXTRA_EMAIL));
		addToField(ccView, args.getStringArray(Intent.EXTRA_CC));
		addToField(bccView, args.getStringArray(Intent.EXTRA_BCC));

		Object stream = args.get(Intent.EXTRA_STREAM);
		if (stream instanceof Uri) {
			addLocalAttachment((Uri) stream);
		} else if (stream instanceof ArrayList) {
			for (Object item : (ArrayList<?>) stream) {
				if (item instanceof Uri) {
					addLocalAttachment((Uri) item);
				}
			}
		}
		if (!TextUtils.isEmpty(subject)) {
			bodyView.requestFocus();
		}
	}

	private static void addAddressInfos(HashMap<String, String> map, List<AddressInfo> list, String skipAddress) {
		if (list == null) {
			return;
		}
		for (AddressInfo info : list) {
			if (info != null && !TextUtils.isEmpty(info.address)
					&& !info.address.equalsIgnoreCase(skipAddress) && !map.containsKey(info.address)) {
				map.put(info.address, info.personal);
			}
		}
	}

	/**
	 * Only non-empty addresses reach the field, since it cannot show an empty handle.
	 */
	private static void addToField(EmailAddrEditView field, HashMap<String, String> map) {
		if (map != null && !map.isEmpty()) {
			field.addAddresses(map);
		}
	}

	private static void addToField(EmailAddrEditView field, List<AddressInfo> list) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		addAddressInfos(map, list, null);
		addToField(field, map);
	}

	private static void addToField(EmailAddrEditView field, String[] addresses) {
		if (addresses == null) {
			return;
		}
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (String address : addresses) {
			if (address != null && address.trim().length() > 0) {
				map.put(address.trim(), null);
			}
		}
		addToField(field, map);
	}

	/**
	 * "Re: " or "Fw: " in front of the subject, unless it already starts with that kind of
	 * prefix in any case ("RE:", "Fwd:").
	 */
	private static String addPrefix(String prefix, String subject, String[] existing) {
		String lower = subject.toLowerCase();
		for (String start : existing) {
			if (lower.startsWith(start)) {
				return subject;
			}
		}
		return prefix + subject;
	}

	private String getSelfAddress() {
		EmailUserProfile profile = EmailUserProfile.getInstance(getActivity());
		return profile != null ? profile.defFromAddress : null;
	}

	/**
	 * The original message under a separator line with its sender, date, recipients and subject.
	 */
	private static String buildQuotedHtml(String title, AddressInfo sender, String subject, String date,
			EmailDetail detail) {
		StringBuilder sb = new StringBuilder();
		sb.append("<br><br>").append(title).append("<br>");
		if (sender != null) {
			sb.append("<b>From:</b> ").append(TextUtils.htmlEncode(formatAddress(sender))).append("<br>");
		}
		if (!TextUtils.isEmpty(date)) {
			sb.append("<b>Sent:</b> ").append(TextUtils.htmlEncode(Util.getFullDateString(date).toString()))
					.append("<br>");
		}
		if (detail != null) {
			String to = formatAddresses(detail.toList);
			if (to.length() > 0) {
				sb.append("<b>To:</b> ").append(TextUtils.htmlEncode(to)).append("<br>");
			}
			String cc = formatAddresses(detail.ccList);
			if (cc.length() > 0) {
				sb.append("<b>Cc:</b> ").append(TextUtils.htmlEncode(cc)).append("<br>");
			}
		}
		sb.append("<b>Subject:</b> ").append(TextUtils.htmlEncode(subject)).append("<br><br>");
		if (detail != null && detail.bodyhtml != null) {
			sb.append(detail.bodyhtml);
		}
		return sb.toString();
	}

	private static String formatAddress(AddressInfo info) {
		String address = getString(info.address);
		if (!TextUtils.isEmpty(info.personal) && !info.personal.equalsIgnoreCase("null")) {
			return info.personal + " <" + address + ">";
		}
		return address;
	}

	private static String formatAddresses(List<AddressInfo> list) {
		ArrayList<String> parts = new ArrayList<String>();
		if (list != null) {
			for (AddressInfo info : list) {
				if (info != null) {
					parts.add(formatAddress(info));
				}
			}
		}
		return TextUtils.join(", ", parts);
	}

	private void setQuotedHtml(String html) {
		quotedHtml = html;
		quotedView.setVisibility(View.VISIBLE);
		quotedView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	private void setBodyHtml(String html) {
		if (!TextUtils.isEmpty(html)) {
			bodyView.setText(Html.fromHtml(html));
		}
	}

	/*
	 * ###########################################################
	 * Attachments
	 * ###########################################################
	 */

	/**
	 * Attachments of the original mail, passed on by name.
	 */
	private void addServerAttachments(List<Attachment> list) {
		if (list == null) {
			return;
		}
		for (Attachment att : list) {
			if (att != null && !TextUtils.isEmpty(att.actualFileName)) {
				Attachment entry = new Attachment(att.actualFileName);
				entry.actualFileName = att.actualFileName;
				entry.size = att.size;
				addAttachment(entry);
			}
		}
	}

	private void launchFilePicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (Util.hasHoneycomb()) {
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}
		try {
			startActivityForResult(Intent.createChooser(intent, "Select a File to Attach"), FILE_PICKER_RESULT);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Attaches a picked or shared file. A file URI is used in place; content is copied into the
	 * cache directory, where it stays readable until the queued mail has been uploaded. Files over
	 * the size limits are refused with a toast.
	 */
	private void addLocalAttachment(Uri uri) {
		String path = null;
		try {
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				path = uri.getPath();
				if (path != null && isPrivatePath(path)) {
					path = null;
				}
			} else {
				path = copyToCache(uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			path = null;
		}
		if (path == null) {
			Toast.makeText(getActivity(), "Unable to attach the file.", Toast.LENGTH_SHORT).show();
			return;
		}
		File file = new File(path);
		if (!file.isFile()) {
			Toast.makeText(getActivity(), "Unable to attach the file.", Toast.LENGTH_SHORT).show();
			return;
		}
		long size = file.length();
		if (size > EmailConstants.MAX_ATTACHMENT_FILE_SIZE
				|| getAttachmentsSize() + size > EmailConstants.MAX_TOTAL_ATTACHMENTS_SIZE) {
			Toast.makeText(getActivity(), "Attachments can't be larger than "
					+ Util.readableFileSize(EmailConstants.MAX_TOTAL_ATTACHMENTS_SIZE) + " in total.",
					Toast.LENGTH_LONG).show();
			return;
		}
		Attachment entry = new Attachment(file.getAbsolutePath());
		entry.actualFileName = file.getName();
		entry.size = size;
		addAttachment(entry);
	}

	/**
	 * Whether the path resolves into this app's own data directory.
	 */
	private boolean isPrivatePath(String path) throws IOException {
		String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
		String canonical = new File(path).getCanonicalPath();
		return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
	}

	/**
	 * Copies the content under its display name into a new folder of the cache directory. The
	 * characters that separate list entries or path segments are replaced in the name. Copying
	 * stops, and null is returned, once the size limit is passed.
	 */
	private String copyToCache(Uri uri) throws IOException {
		String name = null;
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(uri,
					new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			name = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (TextUtils.isEmpty(name)) {
			name = uri.getLastPathSegment();
		}
		if (TextUtils.isEmpty(name)) {
			name = "attachment";
		}
		name = name.replaceAll("[/\\\\;:~]", "_");

		File dir = new File(getActivity().getCacheDir(), "compose/" + System.currentTimeMillis());
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		File file = new File(dir, name);
		InputStream in = getActivity().getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		OutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		boolean tooLarge = false;
		try {
			byte[] buffer = new byte[8192];
			long written = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				written += len;
				if (written > EmailConstants.MAX_ATTACHMENT_FILE_SIZE) {
					tooLarge = true;
					break;
				}
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
		if (tooLarge) {
			file.delete();
			Toast.makeText(getActivity(), "Attachments can't be larger than "
					+ Util.readableFileSize(EmailConstants.MAX_ATTACHMENT_FILE_SIZE) + ".",
					Toast.LENGTH_LONG).show();
			return null;
		}
		return file.getAbsolutePath();
	}

	private long getAttachmentsSize() {
		long total = 0;
		for (Attachment att : attachments) {
			total += att.size;
		}
		return total;
	}

	/**
	 * Lists the attachment and adds its tile; the tile's delete button removes both.
	 */
	private void addAttachment(final Attachment att) {
		attachments.add(att);
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.email_attachment_item, null);
		TextView thumbnailText = (TextView) view.findViewById(R.id.attachment_thumbnail_text);
		TextView thumbnailText2 = (TextView) view.findViewById(R.id.attachment_thumbnail_text2);
		ImageView delete = (ImageView) view.findViewById(R.id.attachment_delete);
		thumbnailText.setText(att.actualFileName);
		thumbnailText2.setText(Util.readableFileSize(att.size));
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attachments.remove(att);
				attachmentList.removeView(view);
				if (attachments.isEmpty()) {
					attachContainer.setVisibility(View.GONE);
				}
			}
		});
		attachmentList.addView(view);
		attachContainer.setVisibility(View.VISIBLE);
	}

	/*
	 * ###########################################################
	 * Send, save, leave
	 * ###########################################################
	 */

	private void sendEmail() {
		String to = getAddresses(toView);
		String cc = getAddresses(ccView);
		String bcc = getAddresses(bccView);
		if (to == null || cc == null || bcc == null) {
			return;
		}
		if (to.length() == 0 && cc.length() == 0 && bcc.length() == 0) {
			Toast.makeText(getActivity(), "Please enter at least one recipient.", Toast.LENGTH_SHORT).show();
			toView.requestFocus();
			return;
		}
		sendRequested = true;
		TaskManager.requestTaskExecution(getActivity(),
				buildEmailUri(EmailTaskContract.TASK_SEND_EMAIL, to, cc, bcc, false));
	}

	private void saveDraft() {
		String to = getAddresses(toView);
		String cc = getAddresses(ccView);
		String bcc = getAddresses(bccView);
		if (to == null || cc == null || bcc == null) {
			return;
		}
		TaskManager.requestTaskExecution(getActivity(),
				buildEmailUri(EmailTaskContract.TASK_SAVE_EMAIL_DRAFT, to, cc, bcc, true));
	}

	private void discard() {
		if (isFragmentAvailable()) {
			getActivity().finish();
		}
	}

	/**
	 * Puts an Outbox mail that was put on hold when it was opened back in the send queue, and
	 * starts the sync through the EmailAction observers. Nothing happens once Send was requested,
	 * since that replaces the mail.
	 */
	private void releaseOutboxMail() {
		if (mode != EmailConstants.OUTBOX_MODE || sendRequested || getActivity() == null) {
			return;
		}
		EmailAction.setActionStatus(EmailConstants.OUTBOX_FOLDER_ID, mailId,
				EmailConstants.ACTION_TYPE_SEND, EmailConstants.ACTION_STATUS_INIT);
		getActivity().getContentResolver().notifyChange(
				ContentProvider.createUri(EmailAction.class, null), null);
	}

	/**
	 * The request for the send or draft unit, with the names EmailOutbox reads.
	 */
	private Uri buildEmailUri(Uri task, String to, String cc, String bcc, boolean isDraft) {
		String body = Html.toHtml(bodyView.getText()) + quotedHtml;
		StringBuilder attList = new StringBuilder();
		for (Attachment att : attachments) {
			attList.append(att.filePath).append(";");
		}
		Uri.Builder reqBuilder = task.buildUpon();
		reqBuilder.appendQueryParameter(Email_Fields.ToAddress, to);
		reqBuilder.appendQueryParameter(Email_Fields.CcAddress, cc);
		reqBuilder.appendQueryParameter(Email_Fields.BccAddress, bcc);
		reqBuilder.appendQueryParameter(Email_Fields.Subject, subjectView.getText().toString());
		reqBuilder.appendQueryParameter(Email_Fields.Body, body);
		reqBuilder.appendQueryParameter(Email_Fields.Attachments, attList.toString());
		reqBuilder.appendQueryParameter(Email_Fields.OriginalMailId, oMailId);
		reqBuilder.appendQueryParameter(Email_Fields.OriginalFolderId, oFolderId);
		reqBuilder.appendQueryParameter(Email_Fields.Action, action);
		reqBuilder.appendQueryParameter(Email_Fields.EventSource, evtSource);
		reqBuilder.appendQueryParameter(Email_Fields.IsDraft, String.valueOf(isDraft));
		reqBuilder.appendQueryParameter(Email_Fields.Replied, String.valueOf(
				EmailConstants.SEND_ACTION_TYPE_REPLY.equals(action)
				|| EmailConstants.SEND_ACTION_TYPE_REPLY_ALL.equals(action)));
		reqBuilder.appendQueryParameter(Email_Fields.IsForwarded, String.valueOf(
				EmailConstants.SEND_ACTION_TYPE_FORWARD.equals(action)));
		reqBuilder.appendQueryParameter(Email_Fields.FolderId, EmailConstants.OUTBOX_FOLDER_ID);
		return reqBuilder.build();
	}

	/**
	 * The field's addresses as "a;b;", without repeats. Besides the handles, text not yet turned
	 * into a handle counts when it is a valid address; otherwise a toast asks for a valid one and
	 * null is returned.
	 */
	private String getAddresses(EmailAddrEditView field) {
		LinkedHashSet<String> addresses = new LinkedHashSet<String>();
		for (String address : field.getAddressString().split(";")) {
			if (address.trim().length() > 0) {
				addresses.add(address.trim());
			}
		}
		for (String token : getTypedText(field).split("[ ,;]+")) {
			if (token.length() == 0) {
				continue;
			}
			if (!Util.isEmailValid(token)) {
				Toast.makeText(getActivity(), "Enter valid email address", Toast.LENGTH_SHORT).show();
				field.requestFocus();
				return null;
			}
			addresses.add(token);
		}
		StringBuilder sb = new StringBuilder();
		for (String address : addresses) {
			sb.append(address).append(";");
		}
		return sb.toString();
	}

	/**
	 * The field's text outside its handles, trimmed; handles themselves are read through
	 * getAddressString.
	 */
	private static String getTypedText(EmailAddrEditView field) {
		Editable text = field.getText();
		char[] chars = text.toString().toCharArray();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			int end = Math.min(text.getSpanEnd(span), chars.length);
			for (int i = Math.max(0, text.getSpanStart(span)); i < end; i++) {
				chars[i] = ' ';
			}
		}
		return new String(chars).trim();
	}

	/**
	 * Addresses are taken from the handle lists rather than the field text, since the fields set
	 * their text a moment after addresses are added.
	 */
	private String getFormState() {
		StringBuilder sb = new StringBuilder();
		for (EmailAddrEditView field : new EmailAddrEditView[] { toView, ccView, bccView }) {
			sb.append(field.getAddressString()).append('|').append(getTypedText(field)).append('\n');
		}
		sb.append(subjectView.getText()).append('\n');
		sb.append(bodyView.getText()).append('\n');
		for (Attachment att : attachments) {
			sb.append(att.filePath).append(';');
		}
		return sb.toString();
	}

	private boolean isFormChanged() {
		return !getFormState().equals(initialState);
	}

	/*
	 * ###########################################################
	 * Helpers
	 * ###########################################################
	 */

	private void showProgress(String message) {
		hideProgress();
		progressDialog = ProgressDialog.show(getActivity(), "", message, true, true);
	}

	private void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	private void showError(Exception ex) {
		String errorMessage;
		if (ex instanceof EmailException) {
			errorMessage = ((EmailException) ex).getErrorMsg(getActivity());
		} else {
			if (ex != null) {
				ex.printStackTrace();
			}
			errorMessage = new EmailException().getErrorMsg(getActivity());
		}
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
	}

	private static String getString(String value) {
		return value != null ? value : "";
	}

	/**
	 * Whether a details task that reported back is the one requested for this form's mail.
	 */
	private boolean isOwnDetails(Bundle data) {
		Uri task = Uri.parse(getString(data.getString(TaskManager.EXTRA_TASK_URI)));
		return mailId.equals(task.getQueryParameter("MessageId")) && folderId.equals(task.getQueryParameter("FolderId"));
	}

	private boolean isFragmentAvailable() {
		return (getActivity() != null && !getActivity().isFinishing() && !this.isDetached());
	}
}
