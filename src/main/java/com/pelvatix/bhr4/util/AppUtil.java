/*
 * Alert helpers for the bhr4 screens: an information alert with one OK button and a confirmation
 * alert with positive and negative buttons. The optional AlertCallback hears which way the user
 * closed the alert.
 */
package com.pelvatix.bhr4.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AppUtil {

	/**
	 * Told how an alert was closed: OnPositive for OK or the positive button, OnNegative for the
	 * negative button or Back.
	 */
	public interface AlertCallback {
		void OnPositive();

		void OnNegative();
	}

	public static void showInfoAlert(Context ctx, String title, String msg) {
		showInfoAlert(ctx, title, msg, null);
	}

	public static void showInfoAlert(Context ctx, String title, String msg, final AlertCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (callback != null) {
					callback.OnPositive();
				}
			}
		});
		// An alert whose callback acts on OK cannot be dismissed with Back, so the action always
		// runs.
		builder.setCancelable(callback == null);
		builder.create().show();
	}

	public static void showConfirmationAlert(Context ctx, String title, String positive, String negative,
			String msg, final AlertCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setMessage(msg);
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (callback != null) {
					callback.OnPositive();
				}
			}
		});
		builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (callback != null) {
					callback.OnNegative();
				}
			}
		});
		// Back counts as the negative answer.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.OnNegative();
				}
			}
		});
		builder.create().show();
	}
}
