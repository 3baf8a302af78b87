/*
 * Lists the mail folders and lets the user refresh, create or delete them, or pick one as a move
 * target. The list comes from a cursor loader over the stored EmailFolder rows, while the work
 * itself runs as TaskManager tasks. onResume and the refresh menu request the folder task, and the
 * create and delete paths request their own tasks. Three listeners, registered from onAttach to
 * onDetach, show errors, clear the progress view and restart the loader on success, so the list
 * reloads from the stored rows. The host supplies the refresh menu item through setRefreshItem,
 * and refreshStatus holds the progress state until that item arrives.
 */
package com.pelvatix.email.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.jibe.GetEmailFoldersUnit;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.ui.adapter.EmailFoldersAdapter;
import com.pelvatix.email.ui.loader.EmailFolderLoader;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;

public class EmailFoldersFragment extends SherlockFragment implements AbsListView.OnScrollListener,LoaderManager.LoaderCallbacks<Cursor>{


	private static String TAG = "EmailFoldersFragment";
    /**
     * This id is passed to initLoader and to every restartLoader call for the folder cursor.
     */
    private static final int LOADER_ID = 1348;
	private ListView listView;
	private EmailFoldersAdapter emailFolderAdapter;
	static Context context = null;
	/**
	 * Set from the MOVETOFLAG extra and passed to the adapter. srcFolder holds the folder that a
	 * picked target must differ from.
	 */
	private boolean moveToFlag = false;
	private String srcFolder = null;
	/**
	 * Tracks whether a load is running, so that a refresh item arriving later through
	 * setRefreshItem can show the matching state.
	 */
	private boolean refreshStatus = false;
	protected MenuItem refreshItem;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		 setHasOptionsMenu(true);

		
		getActivity().getSupportLoaderManager();
		context = getActivity().getApplicationContext();
		Intent intent = getActivity().getIntent();
        if(intent != null)
		{
        	// Both extras are optional: a missing MOVETOFLAG reads as false, and a missing
        	// SOURCE_FOLDER as null.
        	moveToFlag = intent.getBooleanExtra("MOVETOFLAG",false);
        	srcFolder = intent.getStringExtra("SOURCE_FOLDER");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState)
	{ 
		View view = null;
	        // Do not inflate the layout without a container.
	        if (container == null) {
	            return null;
	        }
	      view = inflater.inflate(R.layout.email_folders, null);
	      // This makes the host rebuild its menu. In EmailFoldersActivity that rebuild calls
	      // setRefreshItem again with the new refresh item.
	      getSherlockActivity().invalidateOptionsMenu();
	      listView = (ListView)view.findViewById(R.id.getFoldersListView);
	      listView.setSmoothScrollbarEnabled(true);
	      emailFolderAdapter = new EmailFoldersAdapter(getActivity(), moveToFlag, new OnSelectListener());
	      listView.setAdapter(emailFolderAdapter);
	      // Starts the folder cursor load. onLoadFinished later swaps the cursor into the adapter
	      // that was just set on the list.
	      getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	      getActivity().setTitle("Folders");
	      Track.event("EMAIL", "Email_FolderList_View", "Native_Email_FolderList_View", null);
       return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Every resume requests the folder task and turns on progress. The list changes only when
		// that task's success restarts the loader.
		loadFolders();
	}
	
	/**
	 * true sets refreshStatus and shows the indeterminate progress view on the refresh item. false
	 * clears both.
	 */
	private void showProgress(boolean value)
	{
		  if(value)
			  onRefresh();
		  else 
			  completeRefresh();
	}
	
	 protected void setRefreshItem(MenuItem item) {

	        this.refreshItem = item;

	        // If a load started before the menu existed, refreshStatus is already true, so the
	        // progress view is applied now.
	        if (refreshStatus)
	            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        else {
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

	        // The action view is cleared only when one is set, and only when the refresh item
	        // exists.
	        if (refreshItem != null && refreshItem.getActionView() != null) {
	            refreshItem.setActionView(null);
	        }
	    }
	 
	 private void loadFolders()
	    {
	    	Uri.Builder reqBuilder = EmailTaskContract.TASK_GET_EMAIL_FOLDERS.buildUpon();
			TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
			showProgress(true);
	    }


	    @Override
	    public void onAttach(Activity activity) {

	        super.onAttach(activity);
	        // The three listeners are tied to the fragment's attachment: registered here and
	        // removed in onDetach.
	        TaskManager.registerListener(EmailTaskContract.TASK_GET_EMAIL_FOLDERS, folderListTaskListener);
	        TaskManager.registerListener(EmailTaskContract.TASK_ADD_EMAIL_FOLDER, addFolderTaskListener);
	        TaskManager.registerListener(EmailTaskContract.TASK_DELETE_EMAIL_FOLDER, deleteFolderTaskListener);
	    }

	    @Override
	    public void onDetach() {
	        super.onDetach();
	        TaskManager.unregisterListener(folderListTaskListener);
	        TaskManager.unregisterListener(addFolderTaskListener);
	        TaskManager.unregisterListener(deleteFolderTaskListener);
	    }
	    
	    
	    private TaskStatusListener folderListTaskListener = new TaskStatusListener()
		{

			@Override
			public void onSuccess(Bundle data)
			{	
				// Success does not read the result bundle. It restarts the loader so the list
				// reloads from the content provider.
				if(isFragmentAvailable()){
					getLoaderManager().restartLoader(LOADER_ID, null, EmailFoldersFragment.this);
				}
			}

			@Override
			public void onError(Bundle data, Exception ex)
			{
				if(isFragmentAvailable()){
				// An EmailException supplies its own user message. Any other exception is printed
				// and shown with the message of a default EmailException.
				if(ex instanceof EmailException){
					Toast.makeText(getActivity(), ((EmailException)ex).getErrorMsg(getActivity()), Toast.LENGTH_LONG).show();
				}else{
					ex.printStackTrace();
					Toast.makeText(getActivity(), new EmailException().getErrorMsg(getActivity()), Toast.LENGTH_LONG).show();
				}
				}
			}

			@Override
			public void onFinished(Bundle data)
			{
				// Progress is cleared here, not in onSuccess or onError.
				if(isFragmentAvailable())
				showProgress(false);
			}
		};
		
		private TaskStatusListener addFolderTaskListener = new TaskStatusListener()
		{

			@Override
			public void onSuccess(Bundle data)
			{
				if(isFragmentAvailable()){
				Toast.makeText(getActivity(), "New Folder created", Toast.LENGTH_LONG).show();
				getLoaderManager().restartLoader(LOADER_ID, null, EmailFoldersFragment.this);
				}
			}

			@Override
			public void onError(Bundle data, Exception ex)
			{
				if(isFragmentAvailable()){
				if(ex instanceof EmailException){
					Toast.makeText(getActivity(), ((EmailException)ex).getErrorMsg(getActivity()), Toast.LENGTH_LONG).show();
				}else{
					ex.printStackTrace();
					Toast.makeText(getActivity(), new EmailException().getErrorMsg(getActivity()), Toast.LENGTH_LONG).show();
				}
				}
			}

			@Override
			public void onFinished(Bundle data)
			{
				showProgress(false);
			}
		};
		   private TaskStatusListener deleteFolderTaskListener = new TaskStatusListener()
			{

				@Override
				public void onSuccess(Bundle data)
				{ if(isFragmentAvailable()){
					Toast.makeText(getActivity(), "Folder deleted", Toast.LENGTH_LONG).show();
					getLoaderManager().restartLoader(LOADER_ID, null, EmailFoldersFragment.this);
				}
				}

				@Override
				public void onError(Bundle data, Exception ex)
				{
					if(isFragmentAvailable()){
					if(ex instanceof EmailException){
						Toast.makeText(getActivity(), ((EmailException)ex).getErrorMsg(getActivity()), Toast.LENGTH_LONG).show();
					}else{
						ex.printStackTrace();
						Toast.makeText(getActivity(), new EmailException().getErrorMsg(getActivity()), Toast.LENGTH_LONG).show();
					}
					}
				}

				@Override
				public void onFinished(Bundle data)
				{
					showProgress(false);
				}
			};
			
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args)
			{
				// The loader is built for the EmailFolder type with a null id.
				return new	EmailFolderLoader(getActivity(), ContentProvider.createUri(EmailFolder.class, null));
			}

			
			@Override
			public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
			{
				// Hands the new cursor to the adapter. onLoaderReset passes null so the adapter
				// lets go of a cursor that is about to be invalid.
				emailFolderAdapter.swapCursor(cursor);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader)
			{
				emailFolderAdapter.swapCursor(null);
			}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including items that neither branch handles.
		super.onOptionsItemSelected(item);
		boolean retVal = true;
		if (item.getItemId() == R.id.menuFolderCreate)
		{
			Track.event("EMAIL", "Email_FolderList_View", "Native_Email_Create_Folder", "Create new folder item");
			createFolder();
		} 
		else if(item.getItemId() == R.id.menuEmailRefresh)
		{
			Track.event("EMAIL", "Email_FolderList_View", "Native_Email_Refresh_List", null);
			// Unlike onResume, a manual refresh first resets the last run time recorded for
			// GetEmailFoldersUnit, then requests the same folder task.
			TaskManager.resetLastRunTime(getActivity(), GetEmailFoldersUnit.class, null);
			loadFolders();
		}
		return retVal;
	}
	
	
	@SuppressWarnings("deprecation")
	private void createFolder(){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Enter Folder Name");
		final EditText input = new EditText(getActivity());
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		      // The input is trimmed and then checked in order: reserved name, forbidden
		      // character, existing folder. Only a name that passes all three is sent as
		      // FolderName to the add-folder task. For example, "  Work  " is sent as "Work",
		      // while "inbox" fails the first check.
		      String folderName = input.getText().toString().trim();
		      if(validateFolderName(folderName)){
		    	  if(validateSpecialCharacter(folderName)){
		    		if(isFolderAvailable(folderName)){
		    			Toast.makeText(getActivity(), "The folder "+folderName+" already exists.", Toast.LENGTH_SHORT).show();
		    		}
		    		else{
		    		Uri.Builder reqBuilder = EmailTaskContract.TASK_ADD_EMAIL_FOLDER.buildUpon();
	    			reqBuilder.appendQueryParameter("FolderName", folderName);
	    			TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	    			showProgress(true);
		    		dialog.dismiss();
		    		}
		    	}else{
		    		 Toast.makeText(getActivity(), "Special Characters (%, #, /, *, &, \\, ?, +, ',') are not allowed.", Toast.LENGTH_SHORT).show();
	    			 // Invalid input shows a toast and opens a new dialog through a recursive
	    			 // call, so the user can try again. The old dialog has already closed on the
	    			 // button press.
	    			 createFolder();
		    	}
		    	}else{
		    	 Toast.makeText(getActivity(), "Enter a valid folder name.", Toast.LENGTH_SHORT).show();
		    	 createFolder();
		    }
		}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		}
		});

		alert.show();
	}
	
	private boolean isFragmentAvailable()
	{
	  // Task callbacks can arrive after the screen is gone. This requires an added, attached
	  // fragment whose activity is not finishing before getActivity or the loader manager is used.
	  return (getActivity() != null && !(getActivity().isFinishing()) && !(isDetached()) && (isAdded()));
	}
	private boolean validateFolderName(String folderName){
    	// Matches the reserved names ignoring case, so "sent mail" and "TRASH" are both rejected,
    	// as is input that is empty after the caller's trim.
    	if(folderName.equalsIgnoreCase("Drafts") || folderName.equalsIgnoreCase("Inbox") || folderName.equalsIgnoreCase("SentMail") 
       		 || folderName.equalsIgnoreCase("Sent Mail") || folderName.equalsIgnoreCase("Sent") || folderName.equalsIgnoreCase("SpamDetector") 
       		 || folderName.equalsIgnoreCase("Spam") || folderName.equalsIgnoreCase("Outbox")  || folderName.equalsIgnoreCase("Trash") ||folderName.equalsIgnoreCase("")){
    		return false;
    	}
    	else{
    		return true;
    	}
        
    }
    
    private boolean validateSpecialCharacter(String folderName){
    	// Any single listed character rejects the name; for example, "A/B" and "Q&A" both fail.
    	if(folderName.contains("%") || folderName.contains("#") || folderName.contains("/") || folderName.contains("*") || folderName.contains("&") ||
    			folderName.contains("\\") || folderName.contains(",") || folderName.contains("?") || folderName.contains("+")){
    		return false;
    	}
    	else{
    		return true;
    	}
        
    }


	public  static boolean isFolderAvailable(String folderName)
	{  
		// A name counts as taken if an EmailFolder row has it as folderId. Failing that, it counts
		// as taken if an EmailAction row has that folderId with actionType 6. Both lookups use the
		// local database.
		EmailFolder folder = new Select().from(EmailFolder.class).where("folderId=?",folderName).executeSingle();
	     if(folder == null)
	     {
	    	 EmailAction emailAction = new Select().from(EmailAction.class).where("folderId=? and actionType=?", folderName, Integer.valueOf(6)).executeSingle();
	    	 if(emailAction == null){
	    		 return false;
	    	 }
			 else
				 return true;
		}
		else 
			return true;    	
    }
	
	class OnSelectListener implements EmailFoldersAdapter.OnSelectListener {

    	@Override
        public void onSelect(String value) {
		// Picking the source folder, compared ignoring case, is refused with a toast. Any other
		// pick is returned as TARGET_FOLDER_ID with RESULT_OK, and the activity finishes. When
		// srcFolder is null, equalsIgnoreCase returns false, so every pick is returned.
		if(!value.equalsIgnoreCase(srcFolder))
		{
		    Intent returnIntent = new Intent();
		    returnIntent.putExtra("TARGET_FOLDER_ID", value);
		    getActivity().setResult(Activity.RESULT_OK, returnIntent);
		    getActivity().finish();
		}
		else{
			Toast.makeText(getActivity(), "Source and target folder are the same", Toast.LENGTH_LONG).show();
		}
    }

    	
    	public void deleteFolder(String folderName) {
    	  // Reserved names are refused here as well. Other names go to the delete-folder task,
    	  // whose listener shows a toast and restarts the loader on success. Unlike createFolder,
    	  // this path does not turn on progress.
    	  if (folderName.equalsIgnoreCase("Drafts") || folderName.equalsIgnoreCase("Inbox") || folderName.equalsIgnoreCase("SentMail")
        		 || folderName.equalsIgnoreCase("Sent Mail") || folderName.equalsIgnoreCase("Sent") || folderName.equalsIgnoreCase("SpamDetector")
        		 || folderName.equalsIgnoreCase("Spam") || folderName.equalsIgnoreCase("Outbox") || folderName.equalsIgnoreCase("Trash")) {
        	  Toast.makeText(getActivity(), "Select valid folder name", Toast.LENGTH_SHORT).show();
          } else {
        	    	
					Uri.Builder reqBuilder = EmailTaskContract.TASK_DELETE_EMAIL_FOLDER.buildUpon();
					reqBuilder.appendQueryParameter("FolderName", folderName);
				    TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
          }
        }

  }
	

}
