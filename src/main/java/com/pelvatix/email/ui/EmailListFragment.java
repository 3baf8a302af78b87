/*
 * Shows one mail folder as a paged list in a fragment, with an action-bar dropdown to switch
 * between a fixed set of folders and a contextual action bar for bulk delete, move and
 * read/unread. Each request goes out as a task URI through TaskManager. The listeners registered
 * on attach react to results by restarting the cursor loader, which reads Email or EmailOutbox
 * rows from the content provider into the list adapter. Folder id, the selected message ids and
 * the refresh state are fields shared by the loader callbacks, task listeners, menu handlers and a
 * scroll listener that requests the next page of 25 near the list's end. Outbox is treated apart:
 * its rows are local, it has its own adapter and contextual menu, it hides search, and it
 * refreshes by requesting a sync.
 */
package com.pelvatix.email.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.jibe.GetEmailFoldersUnit;
import com.pelvatix.email.jibe.GetEmailForFolderUnit;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.ui.adapter.EmailFoldersSpinnerAdapter;
import com.pelvatix.email.ui.adapter.EmailListAdapter;
import com.pelvatix.email.ui.adapter.OutboxListAdapter;
import com.pelvatix.email.ui.loader.EmailCursorLoader;
import com.pelvatix.email.util.Util;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class EmailListFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ActionBar.OnNavigationListener {

    private static final String CLASSTAG = EmailListFragment.class.getSimpleName();

    /**
     * Single loader id used for every folder; onLoadFinished and onLoaderReset ignore callbacks
     * for any other id.
     */
    private static final int LOADER_ID_EMAILS = 1348;
    /**
     * Request code for the folder picker launched by launchMoveToFolders; onActivityResult moves
     * mail only for this code with RESULT_OK.
     */
    private static final int REQUEST_CODE = 1;

    protected TextView emptyFolder;
    protected ListView listView;
    protected EmailListAdapter emailListAdapter;
    protected MenuItem refreshItem;

    ActionBar actionBar;
    private ActionMode actionMode;

    private EmailFoldersSpinnerAdapter folderListAdapter;

    ArrayList<CharSequence> email_folder_names;
    ArrayList<CharSequence> email_folder_ids;

    /**
     * Current folder id; getfolderData replaces it from the intent, and onCreateLoader, the task
     * requests and the Outbox checks all read it.
     */
    private String folderId = "INBOX";
    String folderName = "Inbox";
    /**
     * Folder id of the dropdown entry that opens the full folder screen instead of switching
     * folders in place.
     */
    String moreFolderId = "More...";
    /**
     * Server-side message count of the current folder, set by emailListTaskListener; the scroll
     * listener stops paging once the list holds this many rows.
     */
    int totalMailCount;

    /**
     * True when at most one mail was selected for the last bulk action; it chooses singular or
     * plural wording in the dialog and toasts.
     */
    private boolean actionSingle = true;
    /**
     * Remembers that a refresh is running, so setRefreshItem can put the progress view back on a
     * freshly inflated menu.
     */
    private boolean refreshStatus = false;
    /**
     * Snapshot of the selected ids joined by "~", taken before the contextual bar clears the live
     * selection; delete and move read it later and then null it.
     */
    private String selectedMailIds = null;

    /**
     * Set once the folder's fetch has succeeded (or at once for Outbox); onLoadFinished then shows
     * the empty-folder text instead of the loading text for an empty cursor.
     */
    protected boolean isTaskCompleted = false;
    private boolean isDetailsShown = false;
    /**
     * Set while the delete confirmation is open so that closing the contextual bar keeps the
     * selection; every dialog outcome sets it back to false.
     */
    private boolean deleteFlag = false;
    /**
     * Static, so every instance of this class shares one selection and it outlives a recreated
     * fragment in the same process; handleResume restores the contextual bar from it.
     */
    protected static ArrayList<String> selectedEmailList = new ArrayList<String>();
    private MenuItem textItem;
    LayoutInflater inflater;
    /**
     * Tag sent with each task as event_source; set to "LIST" in onCreateView, and the delete
     * listener handles only results carrying that tag.
     */
    protected String eventSource = null;

    protected String empty_folder_msg;
    protected String loading_msg;

    /**
     * Refreshes the folder dropdown when a folder fetch finishes; the adapter is null until
     * onCreateView builds it.
     */
    private TaskStatusListener emailFoldersTaskListener
            = new TaskStatusListener() {
        @Override
        public void onFinished(Bundle data) {
            if (folderListAdapter != null) {
                folderListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handles the page fetch for the current folder, whether started on resume, from refresh, on a
     * folder switch or by scrolling.
     */
    private TaskStatusListener emailListTaskListener = new TaskStatusListener() {

        /*
         * (non-Javadoc)
         * @see com.pelvatix.jibe.TaskStatusListener#onSuccess(android.os.Bundle)
         */
        @Override
        public void onSuccess(Bundle data) {
            if (isFragmentAvailable()) {
                // Reads the folder record stored by the fetch to learn its total count and display
                // name; if there is no record, the previous values stay.
                EmailFolder folder = EmailFolder.getFolder(folderId);
                if (folder != null) {
                    totalMailCount = folder.totalMessages;
                    folderName =  folder.friendlyName;
                }

                // The rows are already in the content provider, so a loader restart is enough to
                // show them; the flag is set afterwards and governs the next empty-cursor text.
                restartLoader(null);
                isTaskCompleted = true;
            }
        }

        /*
         * (non-Javadoc)
         * @see com.pelvatix.jibe.TaskStatusListener#onError(android.os.Bundle,
         * java.lang.Exception)
         */
        @Override
        public void onError(Bundle data, Exception e) {
            if (isFragmentAvailable()) {
                String errorMessage;
                if (e instanceof EmailException) {
                    errorMessage = ((EmailException) e).getErrorMsg(getActivity());
                } else {

                    e.printStackTrace();
                    errorMessage = new EmailException().getErrorMsg(getActivity());
                }
                // The dialog needs a live activity, so it is shown only while the fragment is
                // still added.
                if (isAttached()) {
                    AppUtil.showDialog(errorMessage, "Error", getActivity(), true);
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see com.pelvatix.jibe.TaskStatusListener#onCanceled(android.os.Bundle)
         */
        @Override
        public void onCanceled(Bundle data) {

        }

        /*
         * (non-Javadoc)
         * @see com.pelvatix.jibe.TaskStatusListener#onFinished(android.os.Bundle)
         */
        @Override
        public void onFinished(Bundle data) {
            // Stops the spinner and settles the empty-folder text for the fetch, however the task
            // ended.
            completeRefresh();
        }
    };

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = mode.getMenuInflater();
            // Outbox gets its own contextual menu; the other folders share the full one.
            if (folderId.equalsIgnoreCase("Outbox")) {
                inflater.inflate(R.menu.email_outbox_menu_list_contextual, menu);
            } else {
                inflater.inflate(R.menu.email_menu_list_contextual, menu);
            }

            // Keeps the menu's text item so setActionText can write the "n Selected" label into
            // its action view.
            setActionTextItem(menu.findItem(R.id.item_text));

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A delete keeps the selection through mode.finish() because the confirmation dialog
            // clears it later; any other close drops all checks here.
            if (!deleteFlag) {
                selectedEmailList.clear();
                Util.removeAllChecks(listView);
            }
            actionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Nothing selected (or only empty ids) leaves the action bar open and does nothing.
            if (TextUtils.isEmpty(getMailIdString(selectedEmailList))) {
                return true;
            }
            actionSingle = (selectedEmailList.size() <= 1);
            switch (item.getItemId()) {
                case R.id.menuEmailDelete:
                    Track.event("EMAIL", "Email_EmailList_View",
                            "Native_Email_Multiple_Delete", "Delete multiple email from list edit mode");

                    // Set before showAlert so that mode.finish() below, which runs
                    // onDestroyActionMode, does not clear the checks behind the open dialog.
                    deleteFlag = true;
                    selectedMailIds = getMailIdString(selectedEmailList);
                    showAlert();
                    break;
                case R.id.menuEmailMove:
                    Track.event("EMAIL", "Email_EmailList_View",
                            "Native_Email_Multiple_Move_to_Folder",
                            "Move multiple emails to a folder.");
                    // launchMoveToFolders takes its id snapshot before mode.finish() clears the
                    // selection; the move itself runs later in onActivityResult.
                    launchMoveToFolders();
                    break;
                case R.id.menuEmailRead:
                    Track.event("EMAIL", "Email_EmailList_View",
                            "Native_Email_Multiple_Mark_Read",
                            "Change the status of multiple email to read");
                    // markReadOrUnread reads selectedEmailList directly, so it has to run before
                    // mode.finish() clears the list.
                    markReadOrUnread(true);
                    break;
                case R.id.menuEmailUnread:
                    Track.event("EMAIL", "Email_EmailList_View",
                            "Native_Email_Multiple_Mark_Unread",
                            "Change the status of multiple email to Unread");
                    markReadOrUnread(false);
                    break;
                default:
                    break;
            }

            mode.finish(); // Action picked, so close the CAB
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, so false tells the framework there was
            // no update.
            return false;
        }
    };

    /**
     * Hears both the normal and the Outbox delete tasks (see registerListeners).
     */
    protected TaskStatusListener deleteSelectedEmailTaskListener = new TaskStatusListener() {
        @Override
        public void onSuccess(Bundle data) {
            // Results from other sources, or with no event_source, return early so a delete
            // started elsewhere raises no toast or reload here.
            if (isFragmentAvailable()) {
                String eSource = data.getString("event_source");
                if (eSource == null || !eSource.equals("LIST")) {
                    return;
                }
                Toast.makeText(getActivity(),
                        "Email" + (actionSingle ? "" : "s") + " Deleted Successfully",
                        Toast.LENGTH_LONG).show();
                restartLoader(null);
            }
        }

        @Override
        public void onError(Bundle data, Exception ex) {
            if (isFragmentAvailable()) {
                String eSource = data.getString("event_source");
                if (eSource == null || !eSource.equals("LIST")) {
                    return;
                }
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

    protected TaskStatusListener emailMoveToTaskListener = new TaskStatusListener() {
        @Override
        public void onSuccess(Bundle data) {
            if (isFragmentAvailable()) {
                Toast.makeText(getActivity(),
                        "Email" + (actionSingle ? "" : "s") + " Moved Successfully",
                        Toast.LENGTH_LONG).show();
                // The moved mail has left this folder, so the selection is dropped before the
                // reload.
                selectedEmailList.clear();
                restartLoader(null);
            }
        }

        @Override
        public void onError(Bundle data, Exception ex) {
            if (isFragmentAvailable()) {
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

    protected TaskStatusListener markReadEmailTaskListener = new TaskStatusListener() {
        @Override
        public void onSuccess(Bundle data) {
            if (isFragmentAvailable()) {
                Toast.makeText(getActivity(), "Set email status successfully", Toast.LENGTH_LONG)
                        .show();
                // The selection is dropped and the loader restarted so the rows show their new
                // read state.
                selectedEmailList.clear();
                restartLoader(null);
            }
        }

        @Override
        public void onError(Bundle data, Exception ex) {
            if (isFragmentAvailable()) {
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

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Field inflater for later views; onCreateView uses the inflater passed to it.
        inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The two resource arrays are parallel: the folder name at index i belongs to the id at
        // index i, and both feed the dropdown and getfolderData.
        email_folder_names = new ArrayList<CharSequence>(
                Arrays.asList(getResources().getStringArray(R.array.email_folder_names)));
        email_folder_ids = new ArrayList<CharSequence>(
                Arrays.asList(getResources().getStringArray(R.array.email_folder_ids)));
        // getfolderData needs the id and name lists, so they are loaded before it runs.
        initMsgs();
        getfolderData();
    }

    protected void initMsgs() {
        empty_folder_msg = getActivity().getResources().getString(R.string.empty_folder_msg);
        loading_msg = getActivity().getResources().getString(R.string.loading_msg);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        // With no container there is no view to build, so null is returned before any list,
        // adapter or loader setup.
        if (container == null) {
            return view;
        }
        view = inflater.inflate(R.layout.email_list, null);

        // Rebuilds the options menu so onCreateOptionsMenu and hideSearchIcon see the current
        // folder.
        getSherlockActivity().invalidateOptionsMenu();

        listView = (ListView) view.findViewById(R.id.email_listView);
        // Paging listener with a threshold of 3 rows; a fresh one is installed whenever the folder
        // changes so its counters restart.
        listView.setOnScrollListener(new EmailScrollListener(3));
        listView.setSmoothScrollbarEnabled(true);
        eventSource = "LIST";
        emailListAdapter = new EmailListAdapter(getActivity(), new SelectionListener());
        listView.setAdapter(emailListAdapter);

        emptyFolder = (TextView) view.findViewById(R.id.emptyFolder);

        // The dropdown appears only for ids in the fixed list; a folder opened from elsewhere by
        // another id keeps a plain title.
        if (email_folder_ids.contains(folderId)) {
            actionBar = ((SherlockFragmentActivity) getActivity())
                    .getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            folderListAdapter = new EmailFoldersSpinnerAdapter(getActivity(),
                    android.R.layout.simple_spinner_item, email_folder_names, email_folder_ids);

            actionBar.setListNavigationCallbacks(folderListAdapter, this);
            // Selects the current folder; if the bar reports this back, onNavigationItemSelected
            // finds the same id and does nothing.
            actionBar.setSelectedNavigationItem(email_folder_ids.indexOf(folderId));
        }

        setPageTitle(folderName);


        // onCreateLoader reads listView's adapter, so the list and adapter must exist before the
        // loader starts.
        getLoaderManager().initLoader(LOADER_ID_EMAILS, null, this);

        Track.event("EMAIL", "Email_EmailList_View",
                "Native_Email_EmailList_View", folderId);
        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        handleResume();
    }

    protected void handleResume() {
        // Reopens the contextual bar if the shared selection is still non-empty, then fetches page
        // 0 and the folders without forcing.
        setActionMode();
        loadData(false);
    }

    protected void hideSearchIcon(Menu menu) {
        if(isFragmentAvailable()){
            // Search is hidden for Outbox and shown for every other folder.
            if(folderId.equalsIgnoreCase("Outbox")){
                menu.findItem(R.id.menuEmailSearch).setVisible(false);
            } else {
                menu.findItem(R.id.menuEmailSearch).setVisible(true);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Listeners are registered on attach and removed in onDetach, so task results reach only
        // an attached fragment.
        registerListeners();
    }

    protected void registerListeners() {
        TaskManager.registerListener(EmailTaskContract.TASK_GET_EMAIL_FOLDERS,
                emailFoldersTaskListener);
        TaskManager.registerListener(
                EmailTaskContract.TASK_GET_EMAILS_IN_FOLDER, emailListTaskListener);
        TaskManager.registerListener(
                EmailTaskContract.TASK_MOVE_EMAIL_TO_FOLDER, emailMoveToTaskListener);
        TaskManager.registerListener(EmailTaskContract.TASK_DELETE_EMAIL,
                deleteSelectedEmailTaskListener);
        TaskManager.registerListener(EmailTaskContract.TASK_UPDATE_EMAIL_STATUS,
                markReadEmailTaskListener);
        // Outbox deletes reach the listener above too: TaskManager matches listeners by URI prefix
        // and getDeleteEmail is a prefix of getDeleteEmailOutbox.
        // Sync is requested by the Outbox refresh; its finish only stops the spinner.
        TaskManager.registerListener(EmailTaskContract.TASK_SYNC_EMAILS, syncTaskListener);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        unregisterListeners();
    }

    protected boolean isAttached() {
        // Unlike isFragmentAvailable, this does not check whether the activity is finishing.
        return getActivity() != null && isAdded() && !isDetached();
    }

    protected void unregisterListeners() {
        TaskManager.unregisterListener(emailFoldersTaskListener);
        TaskManager.unregisterListener(emailListTaskListener);
        TaskManager.unregisterListener(emailMoveToTaskListener);
        TaskManager.unregisterListener(deleteSelectedEmailTaskListener);
        TaskManager.unregisterListener(markReadEmailTaskListener);
        TaskManager.unregisterListener(syncTaskListener);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The row layout depends on the folder, so the adapter is swapped only when it no longer
        // matches: Outbox to OutboxListAdapter, any other folder back to EmailListAdapter.
        ListAdapter adapter = listView.getAdapter();
        if (folderId.equals("Outbox") && !(adapter instanceof OutboxListAdapter)) {
            emailListAdapter = new OutboxListAdapter(getActivity(), new SelectionListener());
            listView.setAdapter(emailListAdapter);
        } else if (!folderId.equals("Outbox") &&
                adapter instanceof OutboxListAdapter) {
            emailListAdapter = new EmailListAdapter(getActivity(), new SelectionListener());
            listView.setAdapter(emailListAdapter);
        }
        // Outbox reads EmailOutbox rows and every other folder reads Email rows, both filtered by
        // folderId inside EmailCursorLoader.
        return folderId.equals("Outbox") ? new EmailCursorLoader(getActivity(),
                folderId, ContentProvider.createUri(EmailOutbox.class, null)) :
                new EmailCursorLoader(getActivity(),
                        folderId, ContentProvider.createUri(Email.class, null));
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content
     * .Loader,
     * java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor shows "loading" until the fetch has completed and the empty-folder text
        // after; a cursor with rows hides the message.
        if (loader.getId() == LOADER_ID_EMAILS && cursor.getCount() == 0) {
            if (isTaskCompleted) {
                emptyFolder.setText(empty_folder_msg);
            } else {
                emptyFolder.setText(loading_msg);
            }
            emptyFolder.setVisibility(View.VISIBLE);
        } else {
            emptyFolder.setVisibility(View.GONE);
        }

        if (loader.getId() == LOADER_ID_EMAILS) {
            // The new cursor goes to the adapter; onLoaderReset hands it null so the old cursor is
            // no longer used.
            emailListAdapter.swapCursor(cursor);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android
     * .support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_ID_EMAILS) {
            emailListAdapter.swapCursor(null);
        }
    }

    /*
     * Load Data
     */
    private void loadData(boolean forceRefresh) {
        // The first page always starts at index 0; forceRefresh is passed on to both the mail and
        // the folder request.
        loadMoreEmails(0, forceRefresh);
        loadFolders(forceRefresh);
    }

    /*
     * Get folder data from the launching intent
     */
    private void getfolderData() {
        Intent intent = getActivity().getIntent();
        if(intent != null) {
            // A missing FOLDER_ID extra means INBOX; an id in the fixed list takes its display
            // name from the parallel names array, and any other id is shown as its own name.
            folderId = intent.getStringExtra("FOLDER_ID") == null ? "INBOX" : intent.getStringExtra("FOLDER_ID");
            if(email_folder_ids.contains(folderId)){
                folderName = email_folder_names.get(email_folder_ids.indexOf(folderId)).toString();
            } else {
                folderName = folderId;
            }
        }
    }

    private void loadFolders(boolean forceRefresh) {
        if (forceRefresh) {
            // A forced refresh first resets TaskManager's last-run record for the folder unit.
            TaskManager.resetLastRunTime(getActivity(), GetEmailFoldersUnit.class, null);
        }
        Uri.Builder reqBuilder = EmailTaskContract.TASK_GET_EMAIL_FOLDERS.buildUpon();
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());

    }

    private void loadMoreEmails(int nextstartIndex, boolean forceRefresh) {
        // Shows the spinner, and "loading" when the list is empty, before the request goes out.
        onRefresh();

        if (folderId.equals("Outbox")) {
            // Outbox rows are local and no fetch task runs for them, so the list counts as loaded
            // and completeRefresh is called here.
            isTaskCompleted = true;
            restartLoader(null);
            completeRefresh();
        } else {
            // Asks for 25 messages of folderId starting at nextstartIndex; for example, the scroll
            // listener passes 25 after the first page to fetch rows 25 to 49.
            Uri.Builder reqBuilder = EmailTaskContract.TASK_GET_EMAILS_IN_FOLDER.buildUpon();
            reqBuilder.appendQueryParameter("FolderId", folderId);
            reqBuilder.appendQueryParameter("PageSize",
                    String.valueOf(25));
            reqBuilder.appendQueryParameter("StartIndex",
                    String.valueOf(nextstartIndex));
            if (forceRefresh) {
                // A forced request resets the last-run record of the mail unit for this folder
                // only.
                TaskManager.resetLastRunTime(getActivity(), GetEmailForFolderUnit.class, folderId);
            }

            TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
        }
    }

    private void setActionMode() {

        if (selectedEmailList.size() > 0) {
            // Start the CAB using the ActionMode.Callback defined above
            if (actionMode == null) {
                // Started once; later selection changes only update the count label.
                actionMode = getSherlockActivity().startActionMode(mActionModeCallback);
            }
            setActionText(selectedEmailList.size() +
                    " Selected");
        } else if (actionMode != null) {
            // An empty selection with an open bar clears the label and closes the bar; actionMode
            // is set to null here as well as in onDestroyActionMode.
            selectedEmailList.clear();
            clearActionText();
            actionMode.finish();
            actionMode = null;

        }
    }

    private void resetDefaults() {
        // Goes back to Inbox in fields and rebuilds the dropdown adapter; it starts no load.
        folderId = "INBOX";
        folderName = "Inbox";

        folderListAdapter = new EmailFoldersSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item, email_folder_names, email_folder_ids);
        actionBar.setListNavigationCallbacks(folderListAdapter, this);
        listView.setSelectionAfterHeaderView();
        listView.setOnScrollListener(new EmailScrollListener(3));
        isDetailsShown = false;
    }

    private void launchSearch() {
        Intent intent = new Intent(getActivity(), EmailSearchActivity.class);
        // The search screen gets the current folder id to search in.
        intent.putExtra("FOLDER_ID", folderId);
        getActivity().startActivity(intent);
    }

    private void launchCompose() {
        // launch the next compose activity
        Intent intent = new Intent(getActivity(), EmailComposeActivity.class);
        startActivity(intent);
    }

    private void launchFolders() {
        Track.event("EMAIL", "Email_EmailList_View",
                "Native_Email_View_Folder", "Success");
        Intent intent = new Intent(getActivity(), EmailFoldersActivity.class);
        startActivity(intent);
    }

    private void launchMoveToFolders() {
        // The ids are captured now because the contextual bar clears the selection before the
        // picker returns.
        selectedMailIds = getMailIdString(selectedEmailList);
        Intent intent = new Intent(getActivity(), EmailFoldersActivity.class);
        intent.putExtra("MOVETOFLAG", true);
        intent.putExtra("SOURCE_FOLDER", folderId);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void moveEmails(String targetFolderId) {
        Uri.Builder reqBuilder =
                EmailTaskContract.TASK_MOVE_EMAIL_TO_FOLDER.buildUpon();
        // Sends the ids captured at launch, the source folder and the picked target; the snapshot
        // is then cleared.
        reqBuilder.appendQueryParameter("MessageIds", selectedMailIds);
        reqBuilder.appendQueryParameter("FolderId",
                folderId);
        reqBuilder.appendQueryParameter("Targetfolderid", targetFolderId);
        reqBuilder.appendQueryParameter("event_source", eventSource);
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
        selectedMailIds = null;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((REQUEST_CODE == requestCode) && (resultCode == Activity.RESULT_OK)) {
            // The folder picker returns the chosen folder id in TARGET_FOLDER_ID; a cancelled pick
            // moves nothing.
            moveEmails(data.getStringExtra("TARGET_FOLDER_ID"));
        }
    }

    protected void setPageTitle(String folderName){
        getActivity().setTitle(folderName);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean result = false;
        if (item.getItemId() == R.id.menuEmailRefresh) {
            Track.event("EMAIL", "Email_EmailList_View",
                    "Native_Email_Refresh_List", "Refresh Menu");
            // Refresh scrolls back to the top before reloading.
            listView.setSelectionAfterHeaderView();
            // Outbox has no fetch task, so refresh shows the spinner and requests a sync;
            // syncTaskListener clears the spinner when it finishes.
            if (folderId.equals("Outbox")) {
                onRefresh();
                TaskManager.requestTaskExecution(getActivity(),
                        EmailTaskContract.TASK_SYNC_EMAILS);
            } else {
                loadData(true);
            }
        } else if (item.getItemId() == R.id.menuEmailSearch) {
            Track.event("EMAIL", "Email_EmailList_View",
                    "Native_Email_Search", "Search Menu");
            launchSearch();
        } else if (item.getItemId() == R.id.menuEmailCompose) {
            Track.event("EMAIL", "Email_EmailList_View",
                    "Native_Email_Compose", "Compose Menu");
            launchCompose();
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        hideSearchIcon(menu);
    }

    /**
     * @param item the refresh menu item, showing progress while a refresh runs
     */
    public void setRefreshItem(MenuItem item) {
        refreshItem = item;
        // A menu rebuilt during a refresh gets the progress view back from refreshStatus.
        if (refreshStatus) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            refreshItem.setActionView(null);
        }
    }

    private void setActionTextItem(MenuItem item) {
        this.textItem = item;
    }

    private void setActionText(String value) {
        // Needs textItem from onCreateActionMode and an action view holding ab_text.
        View view = this.textItem.getActionView();
        TextView tv = (TextView) view.findViewById(R.id.ab_text);
        tv.setText(value);
    }

    private void clearActionText() {
        View view = this.textItem.getActionView();
        TextView tv = (TextView) view.findViewById(R.id.ab_text);
        tv.setText("");
    }

    private void onRefresh() {
        refreshStatus = true;
        // While loading, an empty list shows the loading text and a filled one hides it.
        if (listView.getAdapter().isEmpty()) {
            emptyFolder.setVisibility(View.VISIBLE);
            emptyFolder.setText(loading_msg);
        } else {
            emptyFolder.setVisibility(View.GONE);
        }
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    private void completeRefresh() {
        refreshStatus = false;
        if (refreshItem != null && refreshItem.getActionView() != null) {
            refreshItem.setActionView(null);
        }
        // After loading, an empty list shows the empty-folder text instead.
        if (listView.getAdapter().isEmpty()) {
            emptyFolder.setVisibility(View.VISIBLE);
            emptyFolder.setText(empty_folder_msg);
        } else {
            emptyFolder.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Track.event("EMAIL", "Email_EmailList_View",
                "Native_Email_Folder_DropDown", itemPosition + "");

        // Picking the folder already shown does nothing.
        if (!folderId.equals(email_folder_ids.get(itemPosition))) {
            if (moreFolderId.equals(email_folder_ids.get(itemPosition))) { // more...
                // clicked
                launchFolders();
                // The dropdown entry must not stay on "More...", so Inbox is restored in fields
                // while the folder screen opens.
                resetDefaults();

            } else { // selected new item
                folderId = email_folder_ids.get(itemPosition).toString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and up the menu is rebuilt so the search item follows the new
                    // folder.
                    getActivity().invalidateOptionsMenu();
                }

                isDetailsShown = false;
                // A switch forces fresh data for the new folder; a new scroll listener then
                // restarts the paging counters.
                loadData(true);
                listView.setSelectionAfterHeaderView();
                listView.setOnScrollListener(new EmailScrollListener(3));
            }
        }
        return true;
    }

    /**
     * @param updateFlag true marks the selected emails read, false unread
     */
    private void markReadOrUnread(boolean updateFlag) {
        Uri.Builder reqBuilder =
                EmailTaskContract.TASK_UPDATE_EMAIL_STATUS.buildUpon();
        reqBuilder.appendQueryParameter("FolderId", folderId);
        // Sends all selected ids joined by "~" along with the folder and the read/unread flag.
        reqBuilder.appendQueryParameter("MessageIds",
                getMailIdString(selectedEmailList));
        reqBuilder.appendQueryParameter("UpdateFlag",
                updateFlag == true ? "0" : "1");
        reqBuilder.appendQueryParameter("event_source", eventSource);
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
    }

    /**
     * Joins the non-empty ids with "~" and drops the trailing separator; for example ["a", "",
     * "b"] builds "a~b~" and returns "a~b". A list that is empty or holds only empty ids gives "".
     */
    String getMailIdString(ArrayList<String> mailIds) {
        String mIdStr = "";
        for (int i = 0; i < mailIds.size(); i++) {
            if (!TextUtils.isEmpty(mailIds.get(i))) {
                mIdStr = mIdStr + mailIds.get(i).toString() + "~";
            }
        }
        if(mIdStr.length() > 0){
            mIdStr = mIdStr.substring(0, mIdStr.length() - 1);
        }
        return mIdStr;
    }

    private void deleteSelectedEmailList() {
        Uri.Builder reqBuilder;
        // Outbox deletes use their own task URI; the same listener handles both, as noted in
        // registerListeners.
        if (folderId.equalsIgnoreCase("Outbox")) {
            reqBuilder = EmailTaskContract.TASK_DELETE_EMAIL_OUTBOX.buildUpon();
        } else {
            reqBuilder = EmailTaskContract.TASK_DELETE_EMAIL.buildUpon();
        }
        reqBuilder.appendQueryParameter("FolderId", folderId);
        // Uses the snapshot taken in onActionItemClicked, then clears it.
        reqBuilder.appendQueryParameter("MessageIds", selectedMailIds);
        reqBuilder.appendQueryParameter("event_source", eventSource);
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
        selectedMailIds = null;
    }

    private void showAlert() {
        if (isFragmentAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Every way out of the dialog (Delete, Cancel, back) clears the selection, the checks
            // and deleteFlag.
            builder.setTitle("")
                    .setMessage("Are you sure you want to delete selected email"
                            + (actionSingle ? "" : "s") + " ?")
                    .setCancelable(true)
                    .setPositiveButton("Delete",
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                deleteSelectedEmailList();
                                selectedEmailList.clear();
                                Util.removeAllChecks(listView);
                                deleteFlag = false;
                            }
                        })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                                selectedEmailList.clear();
                                Util.removeAllChecks(listView);
                                deleteFlag = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                selectedEmailList.clear();
                                Util.removeAllChecks(listView);
                                deleteFlag = false;
                            }
                        });

            // No dialog is shown on a finishing activity.
            if (!getActivity().isFinishing()) {
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private boolean isFragmentAvailable() {
        // Stricter than isAttached: a finishing activity also counts as unavailable.
        return (getActivity() != null && !getActivity().isFinishing() &&
                !isDetached() && isAdded());
    }

    /**
     * Links the adapters' checkboxes to the shared selection; each change updates or closes the
     * contextual bar.
     */
    class SelectionListener implements EmailListAdapter.CheckboxSelectionListener {

        @Override
        public void onSelect(String value) {
            // Ignores duplicates, so a row can be selected at most once and the count stays right.
            if (!selectedEmailList.contains(value)) {
                selectedEmailList.add(value);
            }
            setActionMode();
        }

        @Override
        public void onDeselect(String value) {
            selectedEmailList.remove(value);
            setActionMode();
        }

        @Override
        public boolean isSelected(String value) {
            return selectedEmailList.contains(value);
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu,
     * android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(isFragmentAvailable()){
            // Clears the menu before inflating so a rebuild does not add items twice, then picks
            // up the refresh item for the spinner.
            menu.clear();
            inflater.inflate(R.menu.email_menu_list, menu);
            setRefreshItem(menu.findItem(R.id.menuEmailRefresh));
        }
    }

    public void restartLoader(Bundle bundle) {
        // A restart reruns onCreateLoader, which reads the current folderId and adapter type.
        getLoaderManager().restartLoader(LOADER_ID_EMAILS, bundle, this);
    }

    /**
     * Finishes the Outbox refresh started from the menu.
     */
    private TaskStatusListener syncTaskListener = new TaskStatusListener() {

        @Override
        public void onFinished(Bundle data) {
            completeRefresh();
        }
    };

    /* Loading next sets of mails on scroll */
    private class EmailScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 0;
        private int previousTotal = 0;
        /**
         * Starts true so no page is requested until the list first grows.
         */
        private boolean loading = true;

        public EmailScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            // Growth past previousTotal means the last requested page has arrived, so paging can
            // start again.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
            }
            // Requests the next page when the rows below the visible window number at most
            // visibleThreshold and the server holds more. For example, 25 rows with 10 visible and
            // the first visible at 12 gives 15 <= 15, so if totalMailCount exceeds 25, loading
            // starts at 25.
            if (!loading && visibleItemCount != 0
                    && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)
                    && totalMailCount > totalItemCount) {
                // The request is forced, so each page resets the mail unit's last-run record for
                // this folder.
                loadMoreEmails(totalItemCount, true);
                loading = true;
            }
        }


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

    }

    private void showDetails() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                View view = listView.getAdapter().getView(0, null, null);
                if (listView.getFirstVisiblePosition() == 0) {
                    view.performClick();
                    isDetailsShown = true;
                }
            }
        });

    }
}
