/*
 * Main live support screen, shown after the socket connects. Each button first sends a control
 * message through the shared ConnectionManager. One then opens the live-video warning screen; the
 * other opens a chooser that combines every camera app with a content picker. The chosen image
 * becomes a file path; BitmapWorker corrects its orientation and shows PhotoUploadDialog, which
 * targets this fragment. outputFileUri is a media store entry made before each chooser launch and
 * deleted when the photo does not come from the camera.
 */
package com.pelvatix.livesupport.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.livesupport.LiveSupportConstants;
import com.pelvatix.livesupport.camera.ExifEditor;
import com.pelvatix.livesupport.camera.PhotoUploadManager;
import com.pelvatix.livesupport.io.ConnectionManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.util.AsyncWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This class is responsible for handling camera, gallery and recording
 * operation.
 * 
 */
public class LiveSupportMainFragment extends LiveSupportBaseFragment implements
		View.OnClickListener {

	/**
	 * Marks results from the image chooser; other request codes only reach the analytics event
	 * below.
	 */
	private static final int YOUR_SELECT_PICTURE_REQUEST_CODE = 291;
	private Button videoStreamBtn, photoUploadBtn;
	private Uri outputFileUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Track.event("LIVESUPPORT",
				"Livesupport_Main_screen",
				"Livesupport_Main_Screen_Launch", null);
		View v = inflater.inflate(R.layout.smart_cam_main, container, false);
		videoStreamBtn = (Button) v.findViewById(R.id.live_video);
		photoUploadBtn = (Button) v.findViewById(R.id.send_photo);
		videoStreamBtn.setOnClickListener(this);
		photoUploadBtn.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.live_video:
			ConnectionManager.getInstance().sendControlMessage("3");

			Track.event(
					"LIVESUPPORT",
					"Livesupport_Main_screen",
					"Livesupport_LiveVideo_Btn_Click",
					null);
			Intent intent = new Intent(getActivity(),
					LiveVideoWarningActivity.class);
			startActivity(intent);
			break;
		case R.id.send_photo:
			ConnectionManager.getInstance().sendControlMessage("6");

			Track.event(
					"LIVESUPPORT",
					"Livesupport_Main_screen",
					"Livesupport_SendPhoto_Btn_Click",
					null);
			openImageIntent();
			break;
		}
	}

	private void showConfirmationDialog(String fileName) {
		PhotoUploadDialog dialog = PhotoUploadDialog.dialogInstance(fileName);
		dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		dialog.setCancelable(true);
		// Targets this fragment with PHOTO_UPLOAD_RESQUEST so the dialog can return its result
		// here. The dialog itself is shown on the activity's fragment manager.
		dialog.setTargetFragment(LiveSupportMainFragment.this, LiveSupportConstants.PHOTO_UPLOAD_RESQUEST);
		dialog.show(getActivity().getSupportFragmentManager(),
				"PHOTOUPLOAD_DIALOG");
	}

	/**
	 * Left empty because the loading fragment has already handled the connection.
	 */
	@Override
	public void onConnected() {
	}

	// Removes the unused media store entry unless it holds the chosen image.
	private void deleteOutputEntry(Uri keepUri) {
		// keepUri equal to the entry keeps it, for when the picker returned that same entry; null
		// deletes any entry. The field is then cleared so it is not deleted twice.
		if (outputFileUri != null && !outputFileUri.equals(keepUri)
				&& getActivity() != null) {
			getActivity().getContentResolver().delete(outputFileUri, null,
					null);
			outputFileUri = null;
		}
	}

	private void openImageIntent() {
		// Media store entry the camera writes the photo into.
		ContentValues values = new ContentValues();
		// Title gets a random number from 0 to 9999; two launches can pick the same title.
		values.put(MediaStore.Images.Media.TITLE, "Verizon_Support_"
				+ new Random().nextInt(10000) + ".jpg");
		outputFileUri = getActivity().getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		// Camera apps that can capture into outputFileUri.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getActivity().getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(
				captureIntent, 0);
		// Each camera activity gets its own explicit intent carrying EXTRA_OUTPUT, so whichever is
		// picked writes into outputFileUri.
		for (final ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents
				.toArray(new Parcelable[] {}));
		// The camera intents go in as EXTRA_INITIAL_INTENTS, so they are listed next to the
		// content picker in one chooser.
		startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// A cancelled or failed chooser leaves the inserted entry empty, so it is removed.
		if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE
				&& resultCode != Activity.RESULT_OK) {
			deleteOutputEntry(null);
		}
		if (resultCode == Activity.RESULT_OK) {
			Track.event(
					"LIVESUPPORT",
					"Livesupport_Main_screen",
					"Livesupport_Display_Image_Retrieved",
					null);
			if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE) {
				final boolean isCamera;
				// Null data or an ACTION_IMAGE_CAPTURE action means a camera app filled
				// outputFileUri. Data without an action means the content picker returned a URI.
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action
								.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				Uri selectedImageUri;
				if (isCamera) {
					selectedImageUri = outputFileUri;
					Track.event(
							"LIVESUPPORT",
							"Livesupport_Main_screen",
							"Livesupport_Camera_to_upload_photo",
							null);
				} else {
					// For a picked image, the unused camera entry is deleted unless the picker
					// returned that same entry.
					selectedImageUri = data == null ? null : data.getData();
					if (selectedImageUri != null) {
						deleteOutputEntry(selectedImageUri);
					}
					Track.event(
							"LIVESUPPORT",
							"Livesupport_Main_screen",
							"Livesupport_Gallery_to upload_photo",
							null);
				}
				if (selectedImageUri != null
						&& !selectedImageUri.equals("")) {
					// PhotoUploadManager turns the content URI into a file path string for the
					// worker.
					String fileName = PhotoUploadManager.getFileData(
							selectedImageUri, getActivity());
					try {
						// If creating or starting the worker throws, the dialog is shown with the
						// path as it is, without orientation correction.
						new BitmapWorker(fileName).execute();
					} catch (final Exception e) {
						e.printStackTrace();
						if (!TextUtils.isEmpty(fileName)) {
							showConfirmationDialog(fileName);
						}
					}
				}
			}
		}
	}

	/**
	 * doInBackground reads the file's bytes and passes them to ExifEditor, whose returned path
	 * replaces filePath. onPostExecute shows the upload dialog only when that path is non-empty.
	 */
	public class BitmapWorker extends AsyncWorker {
		private String filePath;

		public BitmapWorker(String _filePath) {
			filePath = _filePath;
		}

		@Override
		protected void doInBackground() throws Exception {
			final byte[] data = PhotoUploadManager
					.convertFileToStream(new File(filePath));

			// The returned path replaces the original one; null or empty skips the dialog in
			// onPostExecute.
			filePath = ExifEditor.editPhotoOrientation(data, filePath,
					getActivity());
		}

		@Override
		protected void onPostExecute() {
			if (!TextUtils.isEmpty(filePath)) {
				showConfirmationDialog(filePath);
			}
			super.onPostExecute();
		}
	}
}
