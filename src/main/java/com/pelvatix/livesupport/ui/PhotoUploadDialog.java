/*
 * Shows a preview of the photo whose path arrives in the fragment arguments and lets the user
 * either send it over the live support socket or delete it from disk. On creation the dialog
 * registers itself as the connection manager's status callback and requests a socket connection.
 * onConnected then stores the socket client, which the background upload task checks before
 * emitting. Toasts are shown through the target fragment, and destroying the view reports
 * RESULT_OK to that target, so the dialog relies on a target fragment being set.
 */
package com.pelvatix.livesupport.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.livesupport.exception.LiveSupportException;
import com.pelvatix.livesupport.io.ConnectionManager;
import com.pelvatix.livesupport.io.ConnectionStatusCallback;
import com.pelvatix.oxygen.R;
import com.pelvatix.util.AsyncWorker;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.BitmapManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PhotoUploadDialog extends SherlockDialogFragment implements OnClickListener, ConnectionStatusCallback {

	
	private Button uploadBtn, deleteBtn;
	private String imageFile;
	private ScrollView scrollView;
	private ImageView uploadContent;
	/**
	 * Stays null until onConnected runs; the upload task reads it off the UI thread and sends
	 * nothing while it is null or disconnected.
	 */
	private SocketIOClient socketClient = null;
	private BitmapManager bitmapManager;
	private ConnectionManager connectionManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmapManager = BitmapManager.getInstance(getActivity(), 1);
		// The key matches the one written by dialogInstance.
		imageFile = getArguments().getString("photo_uri");
		connectionManager = ConnectionManager.getInstance();
		// The callback is set before connecting so that status events from this connect attempt
		// reach this dialog.
		connectionManager.setStatusCallback(this);
		connectionManager.connectToSocket();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		Track.event("LIVESUPPORT", "Livesupport_PhotoUpload_dialog", "Livesupport_Photo_Upload_Dialog_Launch", null);

		View view = inflater.inflate(R.layout.smart_cam_photoupload_dialog, null);
		uploadBtn = (Button)view.findViewById(R.id.uploadNow);
		deleteBtn = (Button)view.findViewById(R.id.btnDelete);
		
		uploadContent = (ImageView)view.findViewById(R.id.uploadContent);
		scrollView = (ScrollView)view.findViewById(R.id.photoScrollView);
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		uploadBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		// This must run after uploadContent is found, because the bitmap is loaded straight into
		// that view.
		populateUploadContent(imageFile);
		
		return  view;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.uploadNow:
			// The control message is sent before the upload starts, whether or not the socket is
			// connected.
			connectionManager.sendControlMessage("7");
			Track.event("LIVESUPPORT",  "Livesupport_PhotoUpload_dialog", "Livesupport_Photo_Send_Click", null);
			// The upload runs on a worker after the dialog is dismissed, so its outcome is
			// reported by a toast through the target fragment rather than in this dialog.
			uploadFile(imageFile);
			dismiss();
			break;
		
		case R.id.btnDelete:
			connectionManager.sendControlMessage("8");
			Track.event("LIVESUPPORT",  "Livesupport_PhotoUpload_dialog", "Livesupport_Photo_Delete_Click", null);
			if(TextUtils.isEmpty(imageFile)) {
			}
			// The dialog closes only when the file existed and File.delete returned true; a
			// missing file or a failed delete leaves it open with no message.
			boolean deleted = false;
			File file = new File(imageFile);
			if (file.exists()) {
				deleted = file.delete();
			}
			if (deleted) {
				dismiss();
				Toast.makeText(getActivity(), getTargetFragment().getResources().getString(R.string.smartcam_image_deleted), Toast.LENGTH_SHORT).show();
			}
			break;
			
		}
	}



	/**
	 * Loads the image at the given path into the preview; without a path the dialog is dismissed.
	 */
	private void populateUploadContent(String file) {
		// A null or empty path shows the unable-to-attach toast and dismisses the dialog, but only
		// while the target fragment is usable.
		if (file == null || file.equals("")) {
			if (isFragmentAvailable()){
				Toast.makeText(getActivity(), getTargetFragment().getResources().getString(R.string.smartcam_unable_to_attach), Toast.LENGTH_SHORT).show();
				dismiss();
			}
		}
		bitmapManager.setBitmap(uploadContent, EXTERNAL_STORAGE_BITMAP_LOADER, file);
	}
	
	/**
	 * The bitmap manager's key is used as a filesystem path, so a missing file makes
	 * FileInputStream throw FileNotFoundException out of load.
	 */
	public final BitmapLoader EXTERNAL_STORAGE_BITMAP_LOADER = new BitmapLoader() {

        @Override
        public InputStream load(String key) throws Exception {

            File file = new File(key);
            return new FileInputStream(file);
        }
    };
    
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
        // This runs on every way the dialog closes (upload, delete or plain dismissal), so the
        // target always gets RESULT_OK with its request code.
        if (getTargetFragment() != null){
        	getTargetFragment().onActivityResult( getTargetRequestCode(), Activity.RESULT_OK, null);
        }
	}


	@Override
	public void onConnected() {
		socketClient = connectionManager.getSocketClient();
	}

	@Override
	public void onError(LiveSupportException lse) {
		Track.error("LIVESUPPORT,Livesupport_PhotoUpload_dialog", lse);
	}

	@Override
	public void onDisconnect() {
		Track.event("LIVESUPPORT",  "Livesupport_PhotoUpload_dialog", "Livesupport_On_Disconnect", "Recieved Disconnect Event.");
		if (isFragmentAvailable()){
			Toast.makeText(getTargetFragment().getActivity(), getTargetFragment().getResources().getString(R.string.smartcam_disconnected), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Required by ConnectionStatusCallback; the event name is ignored.
	 */
	@Override
	public void setErrorMsg(String eventName) {
		
	}
	
	/* Sends the previewed image over the socket in the background.
	 * @param uploadPath - path of the image file; nothing is sent if it is empty.
	 * */
	private void uploadFile(String uploadPath) {
		if(!TextUtils.isEmpty(uploadPath)) {
			new ImageUploadTask().execute();
		}
	}
	
	private class ImageUploadTask extends AsyncWorker {
		Bitmap bitmap = null;
		@Override
		protected void doInBackground() throws Exception {
			// When there is no connected client, nothing is emitted and onPostExecute shows the
			// error toast.
			if (socketClient != null && socketClient.isConnected()) {
				// Falls back to decoding the file if the preview has no bitmap drawable loaded
				// yet.
				bitmap = uploadContent.getDrawable() instanceof BitmapDrawable
						? ((BitmapDrawable) uploadContent.getDrawable()).getBitmap() : null;
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(imageFile);
				}
				// If the file cannot be decoded, nothing is emitted.
				if (bitmap == null) {
					return;
				}
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
				byte[] byteArray = byteArrayOutputStream.toByteArray();
				// NO_WRAP keeps the Base64 text free of line breaks, so the whole JPEG travels as
				// one JSON string under "data".
				String strData = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				JSONObject jo = new JSONObject();
				try {
					jo.put("data", strData);
					socketClient.emit("data-photo-upload", jo);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

		}

		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			if (isFragmentAvailable()){
				// The sent or error message is chosen from the socket's connection state after the
				// background work, not from the result of emit.
				if (socketClient != null && socketClient.isConnected()) {
					Toast.makeText(getTargetFragment().getActivity(), getTargetFragment().getResources().getString(R.string.smartcam_photo_sent), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getTargetFragment().getActivity(), getTargetFragment().getResources().getString(R.string.smartcam_error_msg), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * This is the factory that stores the path under "photo_uri", which onCreate reads back.
	 */
	public static PhotoUploadDialog dialogInstance(String file) {
		PhotoUploadDialog frag =  new PhotoUploadDialog();
		Bundle args = new Bundle();
		args.putString("photo_uri", file);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * True only when the target's activity exists and is not finishing, and the target is added
	 * and not detached.
	 */
	private boolean isFragmentAvailable() {
		return  getTargetFragment().getActivity() != null && !getTargetFragment().getActivity().isFinishing() 
				&& !getTargetFragment().isDetached() && getTargetFragment().isAdded();
	}
}
