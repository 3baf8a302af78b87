/*
 * Shows the set-top boxes stored in the local database as a selectable list and connects to the
 * one the user picks. onCreateView copies the stored selection into a private STBSelect, loads the
 * box list and attaches ListAdapter. Row taps update localselectedSTBId and selectedSTBox, which
 * the adapter and the connect path share. The Connect button runs connectSTBBySTBId, which checks
 * for Wi-Fi and a selection, then either finishes at once for the box already connected or asks
 * SetpManager to connect on a worker thread. setpManagerHandler receives the result, saves the
 * selection through STBSelect.populateSignle, sets the STBUnitManager connect flag and finishes.
 */
package com.pelvatix.remote.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.jibe.SolverFragment;
import com.pelvatix.oxygen.R;
import com.pelvatix.remote.middleware.setp.SetpManager;
import com.pelvatix.remote.model.STBSelect;
import com.pelvatix.remote.model.SetTopBox;
import com.pelvatix.remote.tasks.STBUnitManager;
import com.pelvatix.thebe.util.ConnectivityMgr;

import java.util.ArrayList;

public class STBConnectFragment extends SolverFragment implements
		View.OnClickListener {

	private static String TAG = "STBConnectFragment";


	/**
	 * Obtained once in onCreateView and used by both connect threads.
	 */
	private SetpManager remoteManager;
	private ListAdapter stbListAdapter;

	private Button mConnectBtn;
	/**
	 * Set by getView when a row matches localselectedSTBId, or by a row tap; populateSTBSelect
	 * saves nothing while it is null.
	 */
	private SetTopBox selectedSTBox;
	private ArrayList<SetTopBox> sSTBList;
	private ListView stbListView = null;
	Handler uiHandler;

	/**
	 * Working selection: it starts as the stored selectedSTBId and is written back to the database
	 * only after a successful connect.
	 */
	private String localselectedSTBId;

	STBSelect stbSelectDBItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.stb_box_list_connect, container,
				false);

		mConnectBtn = (Button) view.findViewById(R.id.btnConnect);
		stbListView = (ListView) view.findViewById(R.id.stb_box_list);

		selectedSTBox = null;

		stbSelectDBItem = STBSelect.getSTBSelectData();
		// The three fields are copied into a new STBSelect, so later writes in populateSTBSelect
		// go to this fragment's own object until populateSignle stores it; with nothing stored, a
		// new empty STBSelect is used instead.
		STBSelect stbSelectCopy = new STBSelect();
		if(stbSelectDBItem == null){
			stbSelectDBItem = stbSelectCopy;
		}
		else{
			stbSelectCopy.selectedSTBId = stbSelectDBItem.selectedSTBId;
			stbSelectCopy.connectedSTBId = stbSelectDBItem.connectedSTBId;
			stbSelectCopy.hdType = stbSelectDBItem.hdType;
			stbSelectDBItem = null;
			stbSelectDBItem = stbSelectCopy;
		}
		localselectedSTBId = stbSelectDBItem.selectedSTBId;

		remoteManager = SetpManager
				.getSetpManager(4532);

		mConnectBtn.setOnClickListener(this);
		uiHandler = new Handler();
		// Must run before populateSTBList, which reads sSTBList; an empty list leaves the list
		// view without an adapter.
		fetchSTBList();
		populateSTBList();

		getActivity().setTitle("Select Set Top Box");
		return view;
	}

	private void populateSTBSelect(boolean isConnected) {
		// Saves only when a non-empty id and a box are both known; the selected and connected ids
		// get the same value and hdType comes from the box.
		if(localselectedSTBId != null && localselectedSTBId.length() >= 1 && selectedSTBox != null){
			stbSelectDBItem.selectedSTBId = localselectedSTBId;
			stbSelectDBItem.connectedSTBId = localselectedSTBId;
			stbSelectDBItem.hdType = selectedSTBox.checkHDType();
			STBSelect.populateSignle(stbSelectDBItem);
		}
	}

    @Override
    public void onClick(View v) {
	if (v.getId() == R.id.btnConnect) {
	    connectSTBBySTBId();
	}
    }

	private void connectSTBBySTBId() {

		// Wi-Fi is checked first, so the missing-selection message appears only when Wi-Fi is
		// connected.
		if(!ConnectivityMgr.isConnectedWiFiNetwork(getActivity())) {
			showAlertMessage("This feature requires WiFi access to the FiOS Set Top Box. Please connect this device to FiOS WiFi network.", false, false);
			return;
		}
		if (localselectedSTBId == null || localselectedSTBId.length() < 1) {
			showAlertMessage("Please select a Set Top Box to connect.", false, false);
			return;
		}

		// Used only when the chosen box is already the connected one: no new connection is made,
		// just a one-second progress display, then the flag is set and the screen finishes.
		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							showProgressDialog("Connecting the selected FiOS SetTopBox...");
						}
					});
					Thread.sleep(1000);
					dismissProgressDialog();
					STBUnitManager.getSTBUnitManager().setSTBConnectUnitFlag(true);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The ids are compared ignoring case; a different box is disconnected first so a new
		// connection can follow.
		if (remoteManager.isConnectedWithOneSTB()) {
			if (localselectedSTBId.equalsIgnoreCase(stbSelectDBItem.connectedSTBId)) {
				thread.start();
				return;
			} else {
				remoteManager.disconnectStbDeviceWithoutMessage();
			}
		}
		// Shown here and dismissed by setpManagerHandler when a message with what 9999 arrives.
		showProgressDialog("Connecting the selected FiOS SetTopBox...");
		final Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The connect call runs off the calling thread and reports back through
					// setpManagerHandler.
					remoteManager.connectToSelectedStbDevice(
							setpManagerHandler, localselectedSTBId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		connectThread.start();
	}

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * handleMessage runs there.
     */
    private final Handler setpManagerHandler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    // what and arg1 are checked separately, so one message can both close the progress dialog
	    // and carry a result.
	    if (msg.what == SetpManager.SETP_MANAGER_MESSAGE) {
			dismissProgressDialog();
	    }
	    switch (msg.arg1) {
	    case SetpManager.SETP_STATUS_READY:
			// The selection is saved before finishing, so the next opening of this screen
			// highlights the same box.
			populateSTBSelect(true);
			STBUnitManager.getSTBUnitManager().setSTBConnectUnitFlag(true);
			finish();
			break;
	    case SetpManager.SETP_STATUS_CONNECTION_FAILED:
		// Both flags are false, so OK only closes the alert and the user stays on the list to
		// retry.
		showAlertMessage("The connection to STB has failed. " +
						"Please ensure this mobile device and the selected STB are on the same FiOS WiFi network. The STB should be turned on for more than 30 seconds",
						false, false);
		break;
	    default:
		break;
	    }
	}
    };

    /**
     * The alert cannot be cancelled by the user. OK calls cancel() when cancelFlag is set,
     * otherwise finish() when finishFlag is set, so cancelFlag wins when both are true; any
     * exception is logged.
     */
    private void showAlertMessage(String msg, final boolean cancelFlag, final boolean finishFlag) {
		try {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
				alertbox.setTitle("Info");
				alertbox.setCancelable(false);
				alertbox.setMessage(msg);
				alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							if(cancelFlag) {
								cancel();
							} else if (finishFlag) {
								finish();
							}
						}
					});
				alertbox.show();

		} catch (Exception e) {
				Log.e(TAG, "showAlertMessage exception is: " + e.getStackTrace());
		}
    }

    private void populateSTBList() {
		// An adapter is attached only when the list has entries. The work is posted to uiHandler,
		// so it runs on that handler's thread.
		if (sSTBList == null || sSTBList.size() == 0) {
			if (uiHandler == null) {
				return;
			}
		} else {
			stbListView.setVisibility(View.VISIBLE);
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						stbListAdapter = new ListAdapter(getActivity().getApplicationContext());
						stbListView.setAdapter(stbListAdapter);
						stbListView.setTextFilterEnabled(true);
					} catch (Exception e) {}

				}
			});
		}
    }

    /**
     * Reads the fragment's sSTBList directly. getItem and getItemId both return the position, not
     * the box.
     */
    class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		ViewHolder holder;
		private View selectedSTBView;

		public void cleanUp() {
			holder = null;
			mInflater = null;
		}

		class ViewHolder {
			TextView stbName;
			TextView stbId;
			SetTopBox stbItem;
		}

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return sSTBList != null ? sSTBList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows inflate stb_item and keep a ViewHolder as their tag. Recycled rows reuse
			// that tag, and setSTBSelected reads the box from the tapped view's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.stb_item, null);
				holder = new ViewHolder();
				holder.stbName = (TextView) convertView
						.findViewById(R.id.stb_text_heading);
				holder.stbId = (TextView) convertView
						.findViewById(R.id.stb_text_description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position != -1 && position < sSTBList.size()) {
				SetTopBox stbRowItem = sSTBList.get(position);
				holder.stbName.setText(stbRowItem.displayName);
				holder.stbId.setText(stbRowItem.stbId);
				holder.stbItem = stbRowItem;
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSTBSelected(v);
				}
			});

			// Highlighting is recomputed on every bind because a recycled view may carry another
			// row's state. The match here is case-sensitive, and the matching view and box are
			// remembered so a later tap can clear the old highlight.
			if (holder.stbItem.stbId.equals(localselectedSTBId)) {
				convertView.setSelected(true);
				selectedSTBView = convertView;
				selectedSTBox = holder.stbItem;
				convertView.setBackgroundColor(0xFFCFE9F3);
			} else {
				convertView.setSelected(false);
				convertView.setBackgroundColor(0xFFFFFFFF);
			}
			return convertView;
		}

		/**
		 * Clears the previous highlight and highlights the tapped row. The id and box are replaced
		 * only when the tapped id differs, ignoring case.
		 */
		protected void setSTBSelected(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			if (selectedSTBView != null) {
				selectedSTBView.setSelected(false);
				selectedSTBView.setBackgroundColor(0xFFFFFFFF);
			}
			selectedSTBView = v;
			selectedSTBView.setSelected(true);
			v.setBackgroundColor(0xFFCFE9F3);
			if (localselectedSTBId == null
					|| !localselectedSTBId
							.equalsIgnoreCase(holder.stbItem.stbId)) {
				localselectedSTBId = holder.stbItem.stbId;
				selectedSTBox = holder.stbItem;
			}
		}
    }


	private void fetchSTBList() {
		// Reloaded from the database each time onCreateView runs.
		sSTBList = SetTopBox.getSTBListFromDB();
	}

	// show progress dialog
	private void showProgressDialog(String message) {
		try {
			// The dialog is created once and reused with a new message each time; it can be
			// dismissed with Back, and exceptions while showing are ignored.
			if (mProgDialog == null) {
				mProgDialog = new ProgressDialog(getActivity());
				mProgDialog.setIndeterminate(true);
				mProgDialog.setCancelable(true);
			}
			mProgDialog.setMessage(message);
			mProgDialog.show();
		} catch (Exception e) {
		}
	}

	// Dismiss progress dialog
	private void dismissProgressDialog() {
		// Covers dismissal before any dialog was ever shown.
		if (mProgDialog != null) {
			mProgDialog.dismiss();
		}
	}



	/**
	 * Shared by showProgressDialog and dismissProgressDialog; null until the first show.
	 */
	protected ProgressDialog mProgDialog;

}
