/*
 * Drives Android's DownloadManager on behalf of a CommonWebFragment. The web view listener accepts
 * only PDF responses and hands them to downloadFile. downloadFile clears stale failed or paused
 * entries and checks whether the target file is already done or in progress. If neither, it asks
 * for confirmation before downloadFileProceed enqueues a cookie-carrying request into an
 * app-specific external folder. The completion receiver, registered only between onStart and
 * onStop, then offers to open the file with a viewer. The two dialog fields keep prompts from
 * stacking, and below API 9 downloadManager stays null.
 */
package com.pelvatix.commonweb;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelvatix.commonweb.Constants.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(9)
class Downloader {
	private static final String DOWNLOAD_FOLDER = "webviewdownloads";

	private CommonWebFragment cwf;
	DownloadManager downloadManager;
	private AlertDialog viewConfirmDlg;
	private AlertDialog downloadDlg;
	private Context appContext;

	/**
	 * Requires the fragment to be attached, since getActivity() is used at once. The application
	 * context is kept so later queries do not hold the activity.
	 */
	public Downloader(CommonWebFragment cwFragment){
		cwf = cwFragment;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			appContext = cwf.getActivity().getApplicationContext();
			downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
		}
	}
	
	/**
	 * Must be paired with onStop. Completion broadcasts that arrive while unregistered are not
	 * seen, so no open prompt or error message appears for them.
	 */
	void onStart (){
		cwf.getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	void onStop(){
		cwf.getActivity().unregisterReceiver(downloadReceiver);
	}
	
	/**
	 * The file name passed on is guessed from the URL and response headers, and the title and
	 * description are fixed texts. Only the MIME
	 * type decides whether the download starts.
	 */
	@Deprecated
	DownloadListener downloadListener = new DownloadListener() {

		@Override
		@TargetApi(11)
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			if(Constants.LOG_D) Log.d(Constants.LOG_TAG, "Auto download request. url : "+url + ", mimetype:" + mimetype);
			
			// Only a case-insensitive match of application/pdf proceeds. Every other type is
			// ignored without any message.
			if(isFileDownloadAllowed(mimetype)){		
				downloadFile(url, URLUtil.guessFileName(url, contentDisposition, mimetype), "MyCarrier Download", "Download by MyCarrier app");
			}
		}
	};

	/**
	 * Shows the message only while the fragment is added and not detached.
	 * 
	 * @param msg
	 * @param mimeType
	 */
	private void showMessage(String msg, String mimeType){
		// Completion broadcasts can arrive after the fragment is removed, so the message is
		// dropped unless the fragment is still added and attached.
		if (cwf.isAdded() && !cwf.isDetached()){
			cwf.showMessage(String.format(msg, getFriendlyName(mimeType)), false);
		}
	}

	/**
	 * Unlike showMessage, this only builds the text and shows nothing. It still passes the
	 * argument through getFriendlyName first.
	 */
	private String formatMessage(String msg, String mimeType){
		return String.format(msg, getFriendlyName(mimeType));
	}

	/**
	 * Maps null to an empty string and application/pdf, in any case, to pdf. Any other value, such
	 * as a description like "Bill", is returned unchanged.
	 */
	private String getFriendlyName(String mimeType){
		if(mimeType == null ) mimeType = "";
		else if(mimeType.equalsIgnoreCase("application/pdf")) mimeType = "pdf";
		return mimeType;
	}

	private boolean isFileDownloadAllowed(String mimeType){
		return mimeType.equalsIgnoreCase("application/pdf"); 
	}

	/**
	 * Static so it can run without a Downloader instance. It deletes only the direct children of
	 * the download folder on a new thread and logs any exception. DownloadManager records are left
	 * untouched.
	 */
	public static void deleteAllDownloadedFiles(final Context appContext){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			new Thread(new Runnable(){
				public void run(){
					try{
						File downloadFolder = getDownloadFolder(appContext);
						if (downloadFolder.isDirectory()) {
							String[] children = downloadFolder.list();
							for (int i = 0; i < children.length; i++) {
								new File(downloadFolder, children[i]).delete();
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Status flags are OR-ed into one mask, and the null URL disables URL matching. Every paused,
	 * successful or failed entry the query returns is therefore removed, and running or pending
	 * ones are kept.
	 */
	public void deleteNoRunningDownloads(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) deleteFileDownloads(null, DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
	}

	/**
	 * Returns null when the URL has no extension or the extension has no known MIME type.
	 */
	private String getMimeType(String url){
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Returns null when the file is gone. downloadFile then falls through to a fresh download even
	 * though the record says it succeeded.
	 */
	private Intent getExistingFileIntent(String fileName){
		Intent intent = null;
		File downloadDir = getDownloadFolder(appContext);
		File file = new File(downloadDir, fileName);
		if (file.exists()) {
			Uri fileUri = Uri.fromFile(file);
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(fileUri, getMimeType(fileUri.toString()));
		}

		return intent;
	}

	/**
	 * Both the external files directory and the webviewdownloads subfolder are created if missing.
	 * Returns null when external storage is unavailable.
	 */
	private static File getDownloadFolder(Context appContext){
		File fileDir = appContext.getExternalFilesDir(null);
		if (fileDir == null) return null;
		if (!fileDir.exists()){
			fileDir.mkdir();
		}

		File webviewDownloads = new File(fileDir, DOWNLOAD_FOLDER);
		if(!webviewDownloads.exists()){
			webviewDownloads.mkdir();
		}
		return webviewDownloads;
	}

	private Uri getDownloadDestinationUri(String fileName){
		File downloadFolder = getDownloadFolder(appContext);
		Uri fileUri = Uri.withAppendedPath(Uri.fromFile(downloadFolder), fileName);
		return fileUri;
	}

	/**
	 * Collects the IDs of entries matching the status mask, keeping all of them when url is null.
	 * Otherwise it keeps only those whose COLUMN_URI equals url ignoring case, and removes them in
	 * one batch.
	 */
	private void deleteFileDownloads(String url, int STATUS_FLAGS){
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(STATUS_FLAGS);
		Cursor c = downloadManager.query(query);
		List<Long> idList = new ArrayList<Long>(6);

		int idIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
		int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);

		Log.d(Constants.LOG_TAG, "Trying to delete downloads, url: " + url + ", statusFlags: " + STATUS_FLAGS);

		if (c.moveToFirst()) {
			do{
				String dmUri = c.getString(uriIndex);
				long id = c.getLong(idIndex);
				if(url == null){
					idList.add(id);
				}
				else if(dmUri != null && dmUri.equalsIgnoreCase(url)){
					idList.add(id);
				}
			}while(c.moveToNext());
		}

		// The cursor is closed before removal, so the query result is not held open while
		// DownloadManager changes.
		c.close();
		deleteFromDownloadManager(idList);
	}

	/**
	 * DownloadManager.remove takes a long array, so the boxed list is copied. An empty list makes
	 * no call.
	 */
	private void deleteFromDownloadManager(List<Long> idList){
		if(idList.size() > 0 ){
			long[] idl = new long[idList.size()];
			
			for(int i= 0; i < idList.size(); i++){
				idl[i] = idList.get(i);
			}
			
			downloadManager.remove(idl);
			if(Constants.LOG_D) Log.d(Constants.LOG_TAG, "Deleted downloads, count:" + idList.size());
		}
	}

	/**
	 * Queries all entries without a filter and returns the status of the first whose local URI
	 * equals the expected destination. It returns -1 when none matches, and the callers treat that
	 * as "start a new download".
	 */
	private int getFileStatus(String fileName){
		int status = -1;
		String fileuri = getDownloadDestinationUri(fileName).toString(); 
		DownloadManager.Query query = new DownloadManager.Query();
		Cursor c = downloadManager.query(query);
		int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		int localUriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
		if (c.moveToFirst()) {
			do{
				String dmfileUri = c.getString(localUriIndex);
				if(dmfileUri != null && dmfileUri.equalsIgnoreCase(fileuri)){
					status = c.getInt(statusIndex);
					break;
				}
			}while(c.moveToNext());
		}
		c.close();
		return status;
	}

	/**
	 * The outer onReceive catches everything, so a failing query or missing extra only logs.
	 * Nothing is thrown out of the broadcast callback.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try{
				onReceive(intent);
			}catch(Exception ex){
				Log.e(Constants.LOG_TAG, "Error in download receiver.");
				ex.printStackTrace();
			}
		}

		@TargetApi(9)
		private void onReceive(Intent intent) {
			if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
				long download_id = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
				DownloadManager.Query query = new DownloadManager.Query(); 
				query.setFilterById(download_id); 
				Cursor c = downloadManager.query(query);
				if (c.moveToFirst()) {
					int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS); 
					// This is the description set in downloadFileProceed. It is used as the file
					// label in both the error and the open prompt.
					String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)); 
					int failReason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

					if(Constants.LOG_D) Log.d(Constants.LOG_TAG, "Download. id:"+ download_id+", status:" + c.getInt(statusIndex)+ ", reason: "+ c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));

					// A failure caused by ERROR_FILE_ALREADY_EXISTS is silent. Any other
					// non-successful status shows the download error with the description
					// substituted.
					if (DownloadManager.STATUS_SUCCESSFUL != c.getInt(statusIndex)) {
						c.close();
						if(failReason != DownloadManager.ERROR_FILE_ALREADY_EXISTS)
							showMessage(Strings.webview_download_error, description);
						return;
					}
					String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if(!filePath.contains("file://")) filePath = "file://" + filePath;

					String mimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setDataAndType(Uri.parse(filePath), mimeType);
					if(Constants.LOG_D) Log.d(Constants.LOG_TAG, "Opening downloaded file: " + filePath +" , mime: "+ mimeType);

					// If no activity handles ACTION_VIEW for this MIME type, any open prompt is
					// dismissed and the viewer error is shown instead. For application/pdf it
					// names the viewer "pdf".
					if (cwf.getActivity().getPackageManager().queryIntentActivities(viewIntent, 0).size() < 1) {
						if(viewConfirmDlg != null)viewConfirmDlg.dismiss();
						showMessage(Strings.webview_download_viewer_error, mimeType);
						c.close();
						return;
					}
					onDownloadSuccess(viewIntent, description);
				}
				c.close();
			}
		}
	};

	/**
	 * Does nothing while the start prompt is still showing, so repeated taps do not stack dialogs.
	 * Below API 9 it only shows the unsupported message.
	 */
	public void downloadFile(final String url, final String fileName, final String title, final String description){

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			showMessage(Strings.webview_download_froyo_error, "");
		}
		else if(getDownloadFolder(appContext) == null){
			showMessage(Strings.webview_download_error, description);
		}
		else if(downloadDlg == null || !downloadDlg.isShowing()){

			// Failed or paused entries for this URL are cleared first. This keeps a stale record
			// for the same destination from being reported by getFileStatus.
			deleteFileDownloads(url, DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED);

			int status = getFileStatus(fileName);

			// A successful record alone is not enough: the file must still exist, or the flow
			// continues to a new download prompt.
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				Intent existingFileIntent = getExistingFileIntent(fileName);
				if(existingFileIntent != null){
					onDownloadSuccess(existingFileIntent, description);
					return;
				}
			}

			// A running or pending entry for the same destination only shows a toast, so the file
			// is never enqueued twice.
			if(status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING){
				Toast.makeText(appContext, "File is already being downloaded", Toast.LENGTH_SHORT).show();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(cwf.getActivity());
				builder.setMessage(formatMessage(Strings.webview_download_start_message, fileName + " "))
				.setCancelable(false);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The request is enqueued only after the user taps Ok. The dialog cannot
						// be cancelled, so Ok is the only way out.
						downloadFileProceed(url, fileName, title, description);
					}
				});

				downloadDlg = builder.create();
				downloadDlg.show();
			}
		}
	}

	/**
	 * Below API 14 the URL scheme is rewritten from https to http before building the request. The
	 * web view's cookies for the URL are copied into a Cookie header unless the scheme was rewritten,
	 * so session-bound files download. Completion notifications are requested only above API 11. Any failure is logged
	 * without telling the user.
	 */
	@TargetApi(11)
	private void downloadFileProceed(String url, String fileName, String title, String description){
		try{
			String originalUrl = url;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) url = url.replace("https:", "http:");
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			if(url.equals(originalUrl))
				request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
			request.setDescription(description);

			Uri fileUri = getDownloadDestinationUri(fileName);
			request.setDestinationUri(fileUri); 
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setVisibleInDownloadsUi(false);
			request.setTitle(title);
			if(Constants.LOG_D) Log.d(Constants.LOG_TAG, "Enqueing file download. url: " + url);
			downloadManager.enqueue(request);
		}catch(Exception ex){
			Log.e(Constants.LOG_TAG, "Error in enqueing download, url:" + url);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns at once if an open prompt is already showing. If starting the viewer fails, the
	 * viewer error is shown with the intent's MIME type.
	 */
	private void onDownloadSuccess(final Intent launchIntent, final String description){
		if(viewConfirmDlg != null && viewConfirmDlg.isShowing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(cwf.getActivity());
		builder.setMessage(formatMessage(Strings.webview_download_view_confirm, description))	.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				try{
					cwf.getActivity().startActivity(launchIntent);
				}
				catch(Exception e){
					showMessage(Strings.webview_download_viewer_error, launchIntent.getType());
				}
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		viewConfirmDlg = builder.create();
		viewConfirmDlg.show();
	}
	
	
	
}
