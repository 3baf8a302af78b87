/*
 * Displays one email's header, HTML body and attachment list in an action-bar fragment, and offers
 * reply, reply-all, forward, delete, search, compose, and saving or previewing attachments. Each
 * piece of remote work is a task URI built from EmailTaskContract and sent to TaskManager. Results
 * come back through four TaskStatusListener fields, which onAttach registers per task URI and
 * onDetach unregisters. The fields mailId, folderId and evtSource pick the message. The fields
 * position, isSyncCompleted, attachmentAction and progressBar carry state from the request methods
 * to the listener callbacks, which check isFragmentAvailable before touching the UI.
 */
package com.pelvatix.email.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.model.Attachment;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.email.util.EmailAddrTextView;
import com.pelvatix.email.util.EmailQueryTask;
import com.pelvatix.email.util.EmailQueryTask.EmailResultCallback;
import com.pelvatix.email.util.EmailReference;
import com.pelvatix.email.util.Util;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.thebe.util.WebViewUtil;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.BitmapManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class EmailDetailFragment extends SherlockFragment {

	private static final String CLASSTAG = EmailDetailFragment.class
			.getSimpleName();

	private BitmapManager bitmapManager;
	private WebView emailWebView;
	private LinearLayout emailDetailHandle;
	private LinearLayout attachmentList;
	private ProgressDialog progressBar;

	/**
	 * Filled from the fragment arguments in onCreate and replaced by emailNavigationListener when
	 * it gets a new id, so every later request and compose intent uses the current value.
	 */
	private String mailId = "";
	private String folderId = "";
	/**
	 * A value of "SEARCH" makes updateUiView query the EmailSearch model and use the search-list
	 * title; any other value, null included, uses the Email model and the folder title.
	 */
	private String evtSource = null;

	/**
	 * Stays -1 until an update computes it; setPageTitle shows it as is, while setSearchPageTitle
	 * replaces it with the 0-based POSITION argument.
	 */
	private int position = -1;
	private int searchListSize = -1;

	private EmailReference eRef = null;

	private EmailAddrTextView senderTextView = null;
	private EmailAddrTextView recipientsTextView = null;
	private EmailAddrTextView ccTextView = null;
	private EditText emailSubject = null;

	private ImageView detailView = null;
	private TextView dateTextView = null;
	private RelativeLayout attachRow;
	/**
	 * Starts false, so the first tap on detailView expands the address block.
	 */
	private boolean detailVisible = false;

	protected MenuItem refreshItem;

	/**
	 * Records whether a request is in progress, so setRefreshItem can show the right state on an
	 * item supplied after the request began.
	 */
	private boolean refreshStatus = false;
	private int mode = -1;

	/**
	 * Set by the attachment popup just before downloadAttachment; attachmentTaskListener reads it
	 * only when the download succeeds, so a second popup choice made during a download changes
	 * what the first download does.
	 */
	private int attachmentAction;
	int ATTACHMENT_ACTION_SAVE = 0;
	int ATTACHMENT_ACTION_PREVIEW = 1;

	/**
	 * Cleared by the details task's onStarted and set by its onFinished; launchCompose refuses
	 * reply, reply-all and forward while it is false, including before the first details task has
	 * finished.
	 */
	private boolean isSyncCompleted = false;

    private TaskStatusListener emailTaskListener = new TaskStatusListener() {
        @Override
        public void onSuccess(Bundle data) {
            if (isFragmentAvailable()) {
            	// Repeats the query and render after the details task succeeds, so the header,
            	// body and attachments are drawn again from the refreshed data.
            	updateUiView();
            }
        }

        @Override
		public void onStarted(Bundle data) {
            super.onStarted(data);
            isSyncCompleted = false;
        }

        @Override
        public void onError(Bundle data, Exception ex) {

     	   if(isFragmentAvailable()){
  	            String errorMessage;
  	            if (ex instanceof EmailException) {
  	                // EmailException supplies its own user-facing message; any other exception is
  	                // printed and replaced by a default EmailException's message, so the toast
  	                // always has text.
  	                errorMessage = ((EmailException) ex).getErrorMsg(getActivity());
  	            } else {
  	                ex.printStackTrace();
  	                errorMessage = new EmailException().getErrorMsg(getActivity());
  	            }

  	            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
  	        }
        }

		@Override
		public void onFinished(Bundle data) {
			if(isFragmentAvailable()){
			   showProgress(false);
			}
			// Set even when the fragment is no longer available, so compose is unblocked for
			// whichever fragment instance next reads the flag.
			isSyncCompleted = true;
		}
    };

    private TaskStatusListener deleteEmailTaskListener = new TaskStatusListener() {
        @Override
        public void onSuccess(Bundle data) {
            if (isFragmentAvailable()) {
            	Toast.makeText(getActivity(), "Deleted Successfully.", Toast.LENGTH_LONG).show();
            	// Drops this message from the list screen's shared selection, so the list does not
            	// keep a selected id for a mail that no longer exists, then closes the detail
            	// screen.
            	if(EmailListFragment.selectedEmailList.size() > 0){
            		EmailListFragment.selectedEmailList.remove(mailId);
            	}
                getActivity().finish();
            }
        }

        @Override
        public void onError(Bundle data, Exception ex) {
     	   if(isFragmentAvailable()){
  	            String errorMessage;
  	            if (ex instanceof EmailException) {
  	                errorMessage = ((EmailException) ex).getErrorMsg(getActivity());
  	            } else {
  	                ex.printStackTrace();
  	                errorMessage = new EmailException().getErrorMsg(getActivity());
  	            }
  	           Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
  	        }
        }

		
    };
    
    private TaskStatusListener emailNavigationListener = new TaskStatusListener() {
        @Override
        public void onSuccess(Bundle data) {
            if (isFragmentAvailable()) {
            	int status = data.getInt("RESULT_STATUS");
            	// A RESULT_STATUS of 0 with a non-null RESULT_MAIL_ID loads that message, leaving
            	// the spinner to be stopped by the details task. Any other status only stops the
            	// spinner, and status 0 with a null id changes nothing.
            	if(status == 0){
            		String resMailId = data.getString("RESULT_MAIL_ID");
                    if (resMailId != null) {
                    	mailId = resMailId;
                    	loadEmailDetails();
                    }
            	}else{
            		 showProgress(false);
            	}
            }
        }

        @Override
        public void onError(Bundle data, Exception ex) {
     	   if(isFragmentAvailable()){
  	            String errorMessage;
  	            if (ex instanceof EmailException) {
  	                errorMessage = ((EmailException) ex).getErrorMsg(getActivity());
  	            } else {
  	                ex.printStackTrace();
  	                errorMessage = new EmailException().getErrorMsg(getActivity());
  	            }
  	           Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
  	           showProgress(false);
  	        }
        }
		
    };
    
     private TaskStatusListener attachmentTaskListener = new TaskStatusListener() {
        @Override
        public void onSuccess(Bundle data) {
     	   // The progressBar check means a result is acted on only after downloadAttachment has
     	   // created the dialog.
     	   if(isFragmentAvailable() && progressBar != null){
     		    String mimeType = data.getString("mimeType");
     			String filePath = data.getString("FilePath");
     			if (attachmentAction == ATTACHMENT_ACTION_SAVE) {
					saveAttachment(filePath);
				} else if (attachmentAction == ATTACHMENT_ACTION_PREVIEW) {
					launchViewer(filePath, mimeType);
				}
  	        }
        }
        
        @Override
        public void onProgress(Bundle data){
	        	if(isFragmentAvailable() && progressBar!=null){
	        		// The dialog max is 100, so downloadProgress is shown on a 0–100 scale.
	        		progressBar.setProgress(data.getInt("downloadProgress"));
	        	}
	       }

		@Override
		public void onFinished(Bundle data) {
			if(isFragmentAvailable()){
				showProgress(false);
	    		// Stops the action-bar spinner and dismisses the download dialog, whether the
	    		// download succeeded or failed.
	    		cancelProgress();
			}
		}
    };

	/**
	 * The key is cut to its file name and opened from the app's private files directory, so a
	 * token with directory parts still finds the stored copy.
	 */
	public final BitmapLoader INTERNAL_STORAGE_BITMAP_LOADER = new BitmapLoader() {

		@Override
		public InputStream load(String key) throws Exception {
			return getActivity().openFileInput(
					FilenameUtils.getName(key));
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		bitmapManager = BitmapManager.getInstance(getActivity(), 1);
		// getArguments must be non-null here; the three keys match the extras that launchCompose
		// writes.
		mailId = getArguments().getString("MESSAGE_ID");
		folderId = getArguments().getString("FOLDER_ID");
		evtSource = getArguments().getString("EVENT_SOURCE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;
		// With no container no view is inflated, and loadEmailDetails is not called, so nothing is
		// requested.
		if (container == null) {
			return null;
		}

		view = inflater.inflate(R.layout.email_detail, null);
		
		// Asks the activity to rebuild its options menu, so onCreateOptionsMenu runs for this
		// fragment.
		getSherlockActivity().invalidateOptionsMenu();

		emailWebView = (WebView) view.findViewById(R.id.emailWebView);
		emailDetailHandle = (LinearLayout) view
				.findViewById(R.id.emailDetailHandle);
		attachmentList = (LinearLayout) view.findViewById(R.id.attachmentList);
		attachRow = (RelativeLayout) view.findViewById(R.id.attachContainer);
		senderTextView = (EmailAddrTextView) view.findViewById(R.id.emailFrom);
		
		emailSubject = (EditText) view.findViewById(R.id.emailSubject);
		emailSubject.setOnTouchListener(new OnTouchListener() {
			  @Override
			  public boolean onTouch(View view, MotionEvent event) {
			    // Disallow the touch request for parent scroll on touch of child view
			    view.getParent().requestDisallowInterceptTouchEvent(true);
			    // Masking with ACTION_MASK drops the pointer index, so ACTION_UP is matched for
			    // any pointer.
			    switch (event.getAction() & MotionEvent.ACTION_MASK){
			    case MotionEvent.ACTION_UP:
			      // Allow the touch request for parent scroll on touch of child view
			      view.getParent().requestDisallowInterceptTouchEvent(false);
			      break;
			    }
			    // Returning false lets the EditText handle the touch itself, for scrolling and
			    // selection.
			    return false;
			  }
			});
		
		recipientsTextView = (EmailAddrTextView) view.findViewById(R.id.emailTo);
		ccTextView = (EmailAddrTextView) view.findViewById(R.id.emailCc);
		dateTextView = (TextView) view.findViewById(R.id.emailDate);
		detailView = (ImageView) view.findViewById(R.id.emailDetail);
		detailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				    mode = 258;
					toggleDetails();
			}
		});

		// Zoom is enabled because message HTML is laid out at its own width.
		emailWebView.getSettings().setSupportZoom(true);
		emailWebView.getSettings().setBuiltInZoomControls(true);
		emailWebView.setWebViewClient(new WebViewerClient());

		// Started only after every view above has been found, since updateEmailDetailsUi writes to
		// all of them.
		loadEmailDetails();
		
		Track.event("EMAIL",
				"Email_Detail_View", "Native_Email_Detail_View",
				null);
		return view;
	}

	/**
	 * Flips detailVisible and the arrow image together, and shows or hides the to/cc block in
	 * emailDetailHandle.
	 */
	private void toggleDetails() {
		if (!detailVisible) {
			detailVisible = true;
			detailView.setImageResource(R.drawable.detail_arrow_2);
			emailDetailHandle.setVisibility(View.VISIBLE);
		} else {
			detailVisible = false;
			detailView.setImageResource(R.drawable.detail_arrow_1);
			emailDetailHandle.setVisibility(View.GONE);
		}
	}

	/**
	 * Every link tapped in the message body opens through WebViewUtil's web activity intent;
	 * returning true stops the WebView from navigating away from the email itself.
	 */
	private class WebViewerClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			getActivity().startActivity(
					WebViewUtil.getIntentForWebActivity(url));
			return true;
		}
	}

	/**
	 * Cancelable, so the user can dismiss the dialog; onSuccess still runs for the download
	 * afterwards because progressBar stays non-null.
	 */
	private void createDownloadProgress(String fileName) {
		progressBar = new ProgressDialog(getActivity());
		progressBar.setCancelable(true);
		progressBar.setMessage("Downloading attachment...");
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		progressBar.show();
	}

	private void cancelProgress() {
		if (progressBar != null)
			progressBar.cancel();
	}

	// mode 257 requests the next message, 258 the previous one
	private void showMessage(int mode) {
		// Does nothing unless eRef is an Email with a mail id. The bounds use the current
		// position: with position 1 a 258 request is not sent because position > 1 fails, and with
		// position 40 of 40 a 257 request is not sent.
		Email email = (Email) eRef;
		if (email != null && email.mailId != null) {
			EmailFolder folder = EmailFolder.getFolder(folderId);
			if (mode == 257 && position < folder.totalMessages) {
				Builder reqBuilder = EmailTaskContract.TASK_GET_EMAIL_ID
	                    .buildUpon();
	        reqBuilder.appendQueryParameter(
	        		"FolderId", folderId);
	        reqBuilder.appendQueryParameter(
	        		"MessageId", email.mailId);
	        reqBuilder.appendQueryParameter(
	        		"PageSize", String.valueOf(25));
	        // The current message's date and id go with the direction, and the result comes back
	        // through emailNavigationListener.
	        reqBuilder.appendQueryParameter("date", String.valueOf(email.date));
	        reqBuilder.appendQueryParameter(
	        		"navigation_direction", String.valueOf(mode));
	        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	        showProgress(true);
			} else if (mode == 258 && position > 1) {
				Builder reqBuilder = EmailTaskContract.TASK_GET_EMAIL_ID
	                    .buildUpon();
	        reqBuilder.appendQueryParameter(
	        		"FolderId", folderId);
	        reqBuilder.appendQueryParameter(
	        		"MessageId", email.mailId);
	        reqBuilder.appendQueryParameter(
	        		"PageSize", String.valueOf(25));
	        reqBuilder.appendQueryParameter("date", String.valueOf(email.date));
	        reqBuilder.appendQueryParameter(
	        		"navigation_direction", String.valueOf(mode));
	        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	        showProgress(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Listeners are keyed by task URI, so results for these four task types reach this
		// fragment while it is attached.
		TaskManager.registerListener(EmailTaskContract.TASK_GET_EMAIL_DETAILS,
				emailTaskListener);
		TaskManager.registerListener(EmailTaskContract.TASK_DELETE_EMAIL,
				deleteEmailTaskListener);
		TaskManager.registerListener(EmailTaskContract.TASK_GET_EMAIL_ID,
				emailNavigationListener);
		TaskManager.registerListener(EmailTaskContract.TASK_GET_EMAIL_ATTACHMENT,
				attachmentTaskListener);
	}
	
	@Override
	public void onDetach() {
		// Unregistering before detach stops callbacks into a fragment with no activity;
		// cancelProgress dismisses a download dialog that would otherwise stay on the old window.
		TaskManager.unregisterListener(emailTaskListener);
		TaskManager.unregisterListener(deleteEmailTaskListener);
		TaskManager.unregisterListener(emailNavigationListener);
		TaskManager.unregisterListener(attachmentTaskListener);
		cancelProgress();
		super.onDetach();
	}
	
	/**
	 * Draws the local query result at once, then requests the details task. Its onSuccess redraws,
	 * and its onFinished clears the spinner that showProgress(true) started here.
	 */
	private void loadEmailDetails() {
		updateUiView();
		 Builder reqBuilder = EmailTaskContract.TASK_GET_EMAIL_DETAILS
	                .buildUpon();
		 reqBuilder.appendQueryParameter(
	                "FolderId", folderId);
	        reqBuilder.appendQueryParameter(
	                "MessageId", mailId);
	        reqBuilder.appendQueryParameter("event_source",evtSource);
	        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	        showProgress(true);
	}
	
	 private void updateUiView() {
		 if(evtSource != null && evtSource.equals("SEARCH")){
			 // Each anonymous callback has a statically typed result, so Java's overload
			 // resolution picks updateEmailDetailsUi(EmailSearch) here and
			 // updateEmailDetailsUi(Email) below.
			 new EmailQueryTask<EmailSearch>(new EmailSearch() , new EmailResultCallback<EmailSearch>(){
					@Override
					public void onResult(EmailSearch eResult) throws Exception {
						updateEmailDetailsUi(eResult);
					}
		        }).execute(folderId, mailId);
		 }else{
		        new EmailQueryTask<Email>(new Email() , new EmailResultCallback<Email>(){
					@Override
					public void onResult(Email eResult) throws Exception {
						updateEmailDetailsUi(eResult);
					}
		        }).execute(folderId, mailId);
		 }
	       }
	 
	 /**
	  * A null email still updates the title. A null detail skips recipients, body and attachments,
	  * leaving the previous values on screen.
	  */
	 private void updateEmailDetailsUi(Email email){
		 if (email != null) {
             position = email.getEmailPosition(email.folderId, email.mailId);
             dateTextView.setText(Util.getFullDateString(email.date));
             emailSubject.setText(email.subject);
             senderTextView.setAddresses(email.getSendAddress());

             if (email.detail != null) {
                 recipientsTextView.setAddresses(email.detail
                         .getEmailAddresses(EmailConstants.ADDR_TYPE_TO));
                 ccTextView.setAddresses(email.detail
                         .getEmailAddresses(EmailConstants.ADDR_TYPE_CC));

                 if (email.detail.bodyhtml != null
                         && !email.detail.bodyhtml.equalsIgnoreCase(null)) {
                     // The body is passed to loadData as encoded data, so literal % and # are
                     // escaped. % goes first so the %23 added for # is not escaped again: "50% #1"
                     // becomes "50%25 %231", not "50%2525 %25231".
                     emailWebView.loadData(email.detail.bodyhtml.replace("%", "%25").replace("#", "%23"),
                             "text/html", "utf-8");
                 } else {
                     // An empty page clears the body left by a previous message.
                     emailWebView.loadData("", "text/html", "utf-8");
                 }

                 if (email.hasAttachment) {
                     populateAttachments(email.detail.attachments);
                 } else {
                     hideAttachments();
                 }
             }
         }
	 	setPageTitle();
	 }
	 
	 private void updateEmailDetailsUi(EmailSearch email){
		 if (email != null) {
             // Overwritten by setSearchPageTitle at the end of this method, so the search title
             // never uses this value.
             position = email.getEmailPosition(email.folderId, email.mailId);
             dateTextView.setText(Util.getFullDateString(email.date));
             emailSubject.setText(email.subject);
             senderTextView.setAddresses(email.getSendAddress());
             // Unlike the Email overload, detail is not null-checked here.
             recipientsTextView.setAddresses(email.detail
                         .getEmailAddresses(EmailConstants.ADDR_TYPE_TO));
             ccTextView.setAddresses(email.detail
                         .getEmailAddresses(EmailConstants.ADDR_TYPE_CC));

            if (email.detail.bodyhtml != null
                         && !email.detail.bodyhtml.equalsIgnoreCase(null)) {
                     emailWebView.loadData(email.detail.bodyhtml.replace("%", "%25").replace("#", "%23"),
                             "text/html", "utf-8");
              } else {
                     emailWebView.loadData("", "text/html", "utf-8");
              }
                 if (email.hasAttachment) {
                     populateAttachments(email.detail.attachments);
                } else {
                     hideAttachments();
                }
            }
            setSearchPageTitle();
	 }

	private void setPageTitle() {
		EmailFolder folder = EmailFolder.getFolder(folderId);
		// Uses the 1-based position from getEmailPosition as is; position 3 in a folder of 40
		// messages gives "3 of 40". Before any load it shows -1.
		String strTitle = "" + position + " of " + folder.totalMessages;
		
		if(isFragmentAvailable())
			getActivity().setTitle(strTitle);
	}

	private void launchCompose(int _mode) {
		
		// Only the three modes that quote the current message wait for isSyncCompleted; any other
		// mode opens compose at once.
		if(!isSyncCompleted && (_mode == EmailConstants.REPLY_MODE || _mode ==EmailConstants.REPLY_TO_ALL_MODE || _mode ==EmailConstants.FORWARD_MODE)){
			Toast.makeText(getActivity(), "Please wait a while email data is loaded.", Toast.LENGTH_SHORT).show();	
		}else{
		Intent intent = new Intent(getActivity(), EmailComposeActivity.class);
		Bundle bundle = new Bundle();
		// These extras use the same keys onCreate reads, so the compose screen can look up the
		// message the same way.
		bundle.putInt("MODE", _mode);
		bundle.putString("MESSAGE_ID", mailId);
		bundle.putString("FOLDER_ID", folderId);
		bundle.putString("EVENT_SOURCE", evtSource);
		intent.putExtras(bundle);
		startActivity(intent);
		}
	}

	private void hideAttachments() {
		attachRow.setVisibility(View.GONE);
	}

	private void populateAttachments(List<Attachment> attachments) {
		attachRow.setVisibility(View.VISIBLE);
		LayoutInflater inflater = LayoutInflater.from((getActivity()));
		// Clearing first matters because updateUiView runs twice per load, once locally and once
		// after the details task, and each run adds a row per attachment.
		attachmentList.removeAllViews();

		for (final Attachment att : attachments) {
			final View view = inflater.inflate(
					R.layout.email_attachment_item, null);
			ImageView thumbnail = (ImageView) view
					.findViewById(R.id.attachment_thumbnail);
			TextView thumbnailText = (TextView) view
					.findViewById(R.id.attachment_thumbnail_text);
			TextView thumbnailText2 = (TextView) view
					.findViewById(R.id.attachment_thumbnail_text2);
			ImageView delete = (ImageView) view
					.findViewById(R.id.attachment_delete);
			
			// INVISIBLE rather than GONE keeps the delete icon's space, so rows line up with
			// layouts where the icon is shown.
			delete.setVisibility(View.INVISIBLE);
			thumbnailText.setText(att.actualFileName);
			thumbnailText2.setText(Util.readableFileSize(att.size));
			// A thumbnail is loaded only when the attachment has a non-empty name and a stored
			// copy exists; otherwise the layout's default image stays. 75dp is converted to pixels
			// for the decode size.
			if (att.actualFileName != null && !att.actualFileName.equals("") && Util.fileInStorage(getActivity(), att)) {
                this.bitmapManager.setBitmap(thumbnail,
                        this.INTERNAL_STORAGE_BITMAP_LOADER,
                        att.getFileToken(), null,
                        (int) AppUtil.pxFromDp(getActivity(), 75.0F),
                        (int) AppUtil.pxFromDp(getActivity(), 75.0F));
            }
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PopupMenu popup = new PopupMenu(getActivity(), view);
					android.view.MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.popup_menu, popup.getMenu());
					popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(
								android.view.MenuItem item) {
							switch (item.getItemId()) {
							case R.id.save:
								// The action is recorded before the download starts so
								// attachmentTaskListener knows whether to copy the file or open a
								// viewer.
								attachmentAction = ATTACHMENT_ACTION_SAVE;
								downloadAttachment(att);
								break;
							case R.id.preview:
								attachmentAction = ATTACHMENT_ACTION_PREVIEW;
								downloadAttachment(att);
								break;
							}
							return true;
						}
					});

					popup.show(); // showing popup menu
				}
			});

			attachmentList.addView(view);
		}
	}

	/**
	 * Only toggles the action-bar spinner; the download dialog is shown and cancelled separately.
	 */
	private void showProgress(boolean value) {
		if (value) {
			onRefresh();
		} else {
			completeRefresh();
		}
	}

	/**
	 * The item is always disabled here, so it works only as a progress indicator, showing the
	 * spinner if a request is already running.
	 */
	protected void setRefreshItem(MenuItem item) {
		 refreshItem = item;
		 	refreshItem.setEnabled(false);
	        if (refreshStatus) {
	            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        } else {
	            refreshItem.setActionView(null);
	        }
	    }
	
	  private void onRefresh() {
	        refreshStatus = true;
	        if (refreshItem != null) {
	            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        }
	    }

	    private void completeRefresh() {
	        refreshStatus = false;
	        // The getActionView check skips clearing an item that has no spinner.
	        if (refreshItem != null
	                && refreshItem.getActionView() != null) {
	        	refreshItem.setActionView(null);
	        }
	    }
	

		@Override
		public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
			// Each branch logs a Track event before acting; result stays false for every item.
			super.onOptionsItemSelected(item);
			boolean result = false;
			if (item.getItemId() == R.id.menuEmailReply) {
				Track.event("EMAIL",
						"Email_Detail_View",
						"Native_Email_Reply",
						"Compose reply email");
				launchCompose(EmailConstants.REPLY_MODE);
			} else if (item.getItemId() == R.id.menuEmailDelete) {
				Track.event("EMAIL",
						"Email_Detail_View",
						"Native_Email_Delete",
						"Delete email from list or detail page");
				showAlert();
			} else if (item.getItemId() == R.id.menuEmailReplyAll) {
				Track.event("EMAIL",
						"Email_Detail_View",
						"Native_Email_ReplyAll",
						"Compose reply-all email");
				launchCompose(EmailConstants.REPLY_TO_ALL_MODE);
			} else if (item.getItemId() == R.id.menuEmailForward) {
				Track.event("EMAIL",
						"Email_Detail_View",
						"Native_Email_Forward",
						"Compose forward email");
				launchCompose(EmailConstants.FORWARD_MODE);
			} else if (item.getItemId() == R.id.menuEmailSearch) {
				Track.event("EMAIL",
						"Email_Detail_View",
						"Native_Email_Search",
						"Search from Email Detail");
				launchSearch();
			} else if (item.getItemId() == R.id.menuEmailCompose) {
				Track.event("EMAIL",
						"Email_Detail_View",
						"Native_Email_Compose",
						"Compose a new email");
				Intent intent = new Intent(getActivity(),
						EmailComposeActivity.class);
				startActivity(intent);
			}
			return result;
		}
	
	

	private void launchSearch() {
		Intent intent = new Intent(getActivity(), EmailSearchActivity.class);
		intent.putExtra("FOLDER_ID", folderId);
		getActivity().startActivity(intent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflated only while the activity is usable and the fragment is added, so a rebuild after
		// detach adds no items.
		if (isFragmentAvailable() && isAdded()) {
			inflater.inflate(R.menu.email_menu_detail, menu);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	private void deleteEmail() {
		Builder reqBuilder = EmailTaskContract.TASK_DELETE_EMAIL.buildUpon();
        reqBuilder.appendQueryParameter("FolderId", folderId);
        // The delete task takes a MessageIds list; one id is sent here, and
        // deleteEmailTaskListener shows the toast and closes the screen.
        reqBuilder.appendQueryParameter("MessageIds", mailId);
        reqBuilder.appendQueryParameter("event_source", evtSource);
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	}

	private void downloadAttachment(Attachment att) {
		
		Track.event("EMAIL",
				"Email_Detail_View","Native_Email_Download_Attachment"
				,
				"Download attachments in email detail");

		// The dialog must exist before the request, since attachmentTaskListener ignores results
		// while progressBar is null.
		createDownloadProgress(att.actualFileName);
		Builder reqBuilder = EmailTaskContract.TASK_GET_EMAIL_ATTACHMENT.buildUpon();
        // The attachment's own folder and mail ids are sent, with its name, size and part index.
        reqBuilder.appendQueryParameter("FolderId", att.folderId);
        reqBuilder.appendQueryParameter("MessageId", att.mailId);
        reqBuilder.appendQueryParameter("FileName", att.actualFileName);
        reqBuilder.appendQueryParameter("FileSize", String.valueOf(att.size));
        reqBuilder.appendQueryParameter("PartIndex", String.valueOf(att.partIndex));
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
        showProgress(true);
	}

	/**
	 * Returns the index of occurrence n+1, with n counted from 0. For "a_b_c_d", '_' and n = 2,
	 * pos goes 1, 3, 5 and 5 is returned. It returns -1 when there are too few occurrences.
	 */
	public static int nthOccurrence(String str, char c, int n) {
		int pos = str.indexOf(c, 0);
		while (n-- > 0 && pos != -1)
			pos = str.indexOf(c, pos + 1);
		return pos;
	}

	private void saveAttachment(String filePath) {
		System.out.println(filePath);
		// For "/files/12_34_56_report.pdf" this gives "12_34_56_report", and the third underscore
		// is at index 8, so fileName is "report". With fewer than three underscores nthOccurrence
		// returns -1 and the whole stem is kept.
		String details = filePath.substring(filePath.lastIndexOf('/') + 1,
				filePath.lastIndexOf('.'));
		String fileName = details.substring(nthOccurrence(details, '_', 2) + 1);
		File root = android.os.Environment.getExternalStorageDirectory();
		File directory = new File(root.getAbsolutePath() + "/Download");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		String sourcePath = filePath;
		// The extension keeps its dot, so the destination becomes <external
		// storage>/Download/report.pdf, and an existing file of that name is overwritten.
		String extension = filePath.substring(filePath.lastIndexOf("."));
		String destinationPath = Environment.getExternalStorageDirectory() + "/"
				+ "Download" + "/" + fileName + extension;
		System.out.println(destinationPath);
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				File source = new File(sourcePath);
				File dest = new File(destinationPath);
				if (!dest.exists()) {
					dest.createNewFile();
				}
				if (source.exists()) {
					InputStream src = new FileInputStream(source);
					try {
						OutputStream dst = new FileOutputStream(dest);
						try {
							byte[] buffer = new byte[10000];
							int len;

							// read returns -1 at end of stream, which ends the loop; each pass
							// writes only the len bytes actually read.
							while ((len = src.read(buffer)) > 0) {
								dst.write(buffer, 0, len);
							}
						} finally {
							dst.close();
						}
					} finally {
						src.close();
					}
					// The toast appears only when a source file existed and was copied; a storage
					// that cannot be written, or an I/O error, ends with no message beyond the
					// printed stack trace.
					Toast.makeText(getActivity(), "Attachment saved successfully ",
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void launchViewer(String filePath, String mimeType) {
		try {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File(filePath);
			// The MIME type reported by the download task decides which app opens the file; if
			// starting the activity throws, for example because no app handles that type, a toast
			// is shown instead.
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Unable to open attachment",
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void showAlert() {
		// The dialog is built only while the fragment is available and shown only if the activity
		// is not finishing, since showing a dialog on a finishing activity's window can fail.
		if(isFragmentAvailable()){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setTitle("")
				.setMessage("Are you sure you want to delete this email ?")
				.setCancelable(true)
				.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								// The actual delete request is sent only from this confirmation;
								// the Delete menu item just opens the dialog.
								deleteEmail();
								
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		if (!getActivity().isFinishing())
			builder.create().show();
		}
	}
	
	private void setSearchPageTitle() {
        // POSITION is 0-based, so POSITION 4 with SEARCH_LIST_SIZE 12 gives "5 of 12".
        position = getArguments().getInt("POSITION");
        searchListSize= getArguments().getInt("SEARCH_LIST_SIZE");
        String strTitle = "" + (position+ 1) + " of " + searchListSize;
        if(isFragmentAvailable())
            getActivity().setTitle(strTitle);
    }
	
	private boolean isFragmentAvailable(){
		// Task callbacks can arrive after the activity is gone or finishing, so every UI update
		// from a listener checks all three conditions first.
		return (getActivity() != null &&  !getActivity().isFinishing() && !this.isDetached());
	}
}
