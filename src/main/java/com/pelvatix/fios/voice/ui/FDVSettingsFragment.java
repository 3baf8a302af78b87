/*
 * Lets the user choose one telephone number before a subclass opens a page for it. onViewCreated
 * asks TaskManager to run the FDVService profile task. profileListener, registered in onAttach and
 * unregistered in onDetach, shows a progress dialog while the task runs and then loads User and
 * the telephone list. A single number is chosen at once; several numbers fill the list, where a
 * tap chooses one. In both cases Constants.selectedTN is set before invokeUrl is called, and an
 * error dialog or a canceled task finishes the host activity.
 */
package com.pelvatix.fios.voice.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.fios.voice.FDVUtils;
import com.pelvatix.fios.voice.exceptions.FDVException;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.sso.SsoTokenUpdateIOException;
import com.pelvatix.thebe.activity.AppBaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses implement invokeUrl, which runs only after Constants.selectedTN holds the chosen
 * number.
 */
public abstract class FDVSettingsFragment extends AppBaseFragment {
	TextView progress_text;
	ListView list;
	/**
	 * user and telephones stay null until the profile task succeeds; the click handler reads
	 * telephones, and rows exist only after populateListView has run on success.
	 */
	User user;
	List<Telephone> telephones;
	ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fdv_settings_fragment,null);			 
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progress_text = (TextView) view.findViewById(R.id.progress_text);
		list = (ListView) view.findViewById(R.id.tn_list);
		// progress_text stays visible in place of the list until populateListView sets an adapter;
		// with zero or one number no adapter is ever set.
		list.setEmptyView(progress_text);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes telephones directly because populateListView adds exactly one
				// row per telephone in the same order.
				Constants.selectedTN = telephones.get(position).Number;
				invokeUrl(user,telephones);
			}
		});
		// onAttach has already registered profileListener by this point, so the task's callbacks
		// reach this fragment.
		TaskManager.requestTaskExecution(getActivity(), FDVService.TASK_GET_PROFILE);
	}
	
	TaskStatusListener profileListener = new TaskStatusListener() {

		@Override
		public void onStarted(Bundle data) {
			showProgress();
			super.onStarted(data);
		}
		
		@Override
		public void onSuccess(Bundle data) {
			super.onSuccess(data);
			user = User.getUser();
			telephones = Telephone.getTelephoneList();
			// With one number the list is skipped and invokeUrl runs at once; with zero numbers
			// neither branch runs and the empty view remains.
			if(telephones.size()==1){
				Constants.selectedTN = telephones.get(0).Number;
				invokeUrl(user,telephones);
			}
			else if(telephones.size()>1){
				populateListView();
			}
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			super.onError(data, ex);
			// FDVException carries its own user-facing text; an SSO token update failure shows
			// nothing; any other error gets the default message.
			if (ex instanceof FDVException) {
				showError(((FDVException) ex).displayError);
			} else if (ex instanceof SsoTokenUpdateIOException) {
				// no error dialog for SSO token update failures
			} else {
				showError(getString(R.string.default_fdv_error));
			}
		}

		@Override
		public void onFinished(Bundle data) {
			// Runs after both success and error, so the dialog from onStarted is removed in either
			// case.
			hideProgress();
			super.onFinished(data);
		}

		@Override
		public void onCanceled(Bundle data) {
			// A canceled task ends the screen without any dialog.
			getActivity().finish();
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TaskManager.registerListener(FDVService.TASK_GET_PROFILE,
				profileListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		TaskManager.unregisterListener(profileListener);
	}
	public abstract void invokeUrl(User user, List<Telephone> telephones);
	private void populateListView(){		
		ArrayList<String> tnList = new ArrayList<String>();
		for(int i=0;i<telephones.size();i++){
				// Each row is the number formatted by FDVUtils.FormatDisplayTN, with two leading
				// spaces.
				tnList.add("  "+FDVUtils.FormatDisplayTN(telephones.get(i).Number));
		}
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.fdv_simple_list_item, android.R.id.text1,tnList);
		list.setAdapter(listAdapter);
	}
	
	/**
	 * True only when a dialog exists and is currently showing.
	 */
	private boolean hasActiveProgress() {

		boolean hasActiveProgress = false;

		if (progressDialog == null) {
			hasActiveProgress = false;
		} else if (progressDialog != null) {
			hasActiveProgress = progressDialog.isShowing();
		}

		return hasActiveProgress;

	}

	private void showProgress() {

		try {

			// Prevents a second dialog from stacking over one that is still showing.
			if (!hasActiveProgress()) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				// Not cancelable, so only hideProgress removes it.
				progressDialog.setCancelable(false);
				progressDialog
						.setMessage(getString(R.string.progress_msg_please_wait));
				progressDialog.show();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void hideProgress() {

		try {
			if (progressDialog != null) {
				progressDialog.cancel();
				// Cleared so the next showProgress builds a fresh dialog.
				progressDialog = null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	protected void showError(String displayMessage) {

		// The builder and the OK handler need getActivity(), so no dialog is shown while the
		// fragment is detached.
		if (isAttached()) {

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(displayMessage)
					.setTitle(R.string.dialog_fdv_error_title)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// Dismissing the error also finishes the host activity, ending
									// the settings flow.
									getActivity().finish();
								}
							}).create();
			dialog.show();
		}
	}
	
	protected boolean isAttached() {

		// All three conditions must hold: an activity exists, the fragment is added, and it is not
		// detached.
		return getActivity() != null && isAdded() && !isDetached();
	}
}
