package com.pelvatix.fios.voice.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvatix.fios.voice.FDVConfig;
import com.pelvatix.jibe.SolverFragment;
import com.pelvatix.oxygen.R;

public class FDVPinRequestFragment extends SolverFragment implements View.OnClickListener {

	private Button ok;

	private TextView errorInfo;

	private TextView requestPinOption;

	private TextView enterPinOption;

	View divider1;

	View divider2;

	View divider3;
	
	int statusCode;
	
	/**
	 * Static, so the text is shared by every instance; it is reloaded from resources each time a
	 * view is created.
	 */
	private static String errorDesc;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with no parent, so layout parameters on the XML root aren't resolved against
		// the container.
		View mView = inflater.inflate(R.layout.fdv_pinreq_frag, null);
		ok = (Button) mView.findViewById(R.id.okButton);
		errorInfo = (TextView) mView.findViewById(R.id.infoTxt);
		requestPinOption = (TextView) mView.findViewById(R.id.requestPin);
		enterPinOption = (TextView) mView.findViewById(R.id.enterPin);
		ok.setOnClickListener(this);
		divider1 = mView.findViewById(R.id.divider);
		divider2 = mView.findViewById(R.id.divider1);
		divider3 = mView.findViewById(R.id.divider2);
		
		requestPinOption.setOnClickListener(this);
		enterPinOption.setOnClickListener(this);

		getActivity().setTitle("Get Full Access");
		
		errorDesc = getResources().getString(R.string.limited_access_level);
		errorInfo.setText(errorDesc);
		
		return mView;

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		// Both options lead to the same web page.
		if (id == R.id.enterPin || id == R.id.requestPin) {
			accessFVAMWeb();
		} else if (id == R.id.okButton) {

			Intent mIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("app://com.pelvatix.oxygen"));
			startActivity(mIntent);
			getActivity().finish();
		}

	}

	private static final String REQUEST_PIN_TARGET = "?session=n&goto=https://www.portal.example:443/foryourhome/MyAccount/ngen/pr/user/reqpin.aspx?target=/foryourhome/myaccount/ngen/pr/svcs/home.aspx&mobileexperience=false";

	private void accessFVAMWeb() {

		// The fixed query is appended to the configured retrieve_pin base and opened with
		// ACTION_VIEW; nothing waits for a result, and this screen stays open.
		final Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FDVConfig
				.getConfig().retrieve_pin
				+ REQUEST_PIN_TARGET));

		getActivity().startActivity(mIntent);

	}

}
