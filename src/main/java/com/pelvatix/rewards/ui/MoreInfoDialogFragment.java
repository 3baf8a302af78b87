/*
 * Shows a product's description (passed in the MORE_INFO_DATA argument) in a dialog with an OK
 * button. The description may carry HTML markup, which is rendered.
 */
package com.pelvatix.rewards.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pelvatix.oxygen.R;

public class MoreInfoDialogFragment extends SherlockDialogFragment {

	public static final String MORE_INFO_DATA = "com.pelvatix.rewards.ui.MoreInfoDialogFragment.MORE_INFO_DATA";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String description = getArguments().getString(MORE_INFO_DATA);
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.myrewards_title)
				.setMessage(description == null ? "" : Html.fromHtml(description))
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
	}
}
