/*
 * Shows the bill balance and due date from the JSON that the base tile loads, and asks for a
 * reload on every resume. The JSON is flattened into a string table. The balance is only written
 * when present, so any earlier text stays, while a missing due date shows "NA". Any failure while
 * reading it sets the tile to the error status with the exception.
 */
package com.pelvatix.persona.ui.tiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvatix.oxygen.R;

import java.util.Hashtable;

public class MyBillTile extends BaseTile {
	private TextView bill_due_amount;
	private TextView bill_due_date;

	@Override
	protected boolean isCpniTile() { return false; }

	@Override
	protected View onCreateTile(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.persona_tile_mybill, container, false);
		bill_due_amount = (TextView) rootView.findViewById(R.id.due_amount);
		bill_due_date = (TextView) rootView.findViewById(R.id.due_date);
		rootView.setOnClickListener(getDefaultTileListener());
		return rootView;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    loadTileData();
	}

	@Override
	protected void onDataLoadFinished(JsonObject json) {
		// A null result leaves both fields unchanged.
		if (json != null) {
			try {
				Hashtable<String, String> data = getWidgetData(json);
				if (data.containsKey("balance"))
					bill_due_amount.setText(data.get("balance"));
				if (data.containsKey("billingduedate"))
					bill_due_date.setText(data.get("billingduedate"));
				else
					bill_due_date.setText("NA");
			} catch (Exception ex) {
				ex.printStackTrace();
				// 104: error status
				setVisibilityStatus(104, ex);
			}
		}
	}

	@Override
	protected String getErrorMsg(Exception ex) {
		// Always the generic billing message; the exception's text is not shown.
		return String.format(getString(R.string.default_err_msg), "billing info");
	}
}
