/*
 * Copies call or voicemail detail extras from the launching intent into the arguments of a
 * DetailFragment shown in the layout's holder, reusing the same keys. Through setRefreshUI, the
 * fragment side can ask that a back press return a result telling the caller to refresh its
 * screen.
 */
package com.pelvatix.fios.voice.ui;

import android.os.Bundle;

import com.pelvatix.fios.voice.Constants;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class DetailActivity extends AppBaseActivity {

	/**
	 * These keys name both the intent extras read here and the fragment arguments, so a launcher
	 * must use these exact constants.
	 */
	public static final String KEY_CALL_SEQUENCE_ID = "com.pelvatix.fios.voice.ui.KEY_CALL_SEQUENCE_ID";
	public static final String KEY_VOICEMAIL_MESSAGE_ID = "com.pelvatix.fios.voice.ui.KEY_VOICEMAIL_MESSAGE_ID";
	public static final String KEY_CALL_TYPE = "com.pelvatix.fios.voice.ui.KEY_DETAIL_TYPE";
	/**
	 * Values expected under KEY_CALL_TYPE.
	 */
	public static final String VALUE_CALL_TYPE_INCOMING_CALL = "Incoming Call";
	public static final String VALUE_CALL_TYPE_OUTGOING_CALL = "Outgoing Call";
	public static final String VALUE_CALL_TYPE_MISSED_CALL = "Missed Call";
	public static final String VALUE_CALL_TYPE_VOICEMAIL = "Voicemail";
	public static final String KEY_TN = "com.pelvatix.fios.voice.ui.KEY_TN";
	public static final String KEY_CALLER_NAME = "com.pelvatix.fios.voice.ui.KEY_CALLER_NAME";
	public static final String KEY_CALL_DATE = "com.pelvatix.fios.voice.ui.KEY_CALL_DATE";
	public static final String KEY_DELETION_DATE = "com.pelvatix.fios.voice.ui.KEY_DELETION_DATE";
	public static final String KEY_INDICATOR_URGENT = "com.pelvatix.fios.voice.ui.KEY_INDICATOR_URGENT";
	public static final String KEY_INDICATOR_PRIVATE = "com.pelvatix.fios.voice.ui.KEY_INDICATOR_PRIVATE";
	public static final String KEY_PHONE_TYPE = "com.pelvatix.fios.voice.ui.KEY_PHONE_TYPE";
	public static final String KEY_VOICEMAIL_DURATION = "com.pelvatix.fios.voice.ui.KEY_VOICEMAIL_DURATION";

	  /**
	   * Checked only on back press; the activity finishing any other way returns no refresh
	   * result.
	   */
	  private boolean refreshUI = false;
	  public void setRefreshUI(boolean shouldRefresh){
		  this.refreshUI = shouldRefresh;
	  }
	  
	  @Override
	  public void onBackPressed() {
		  if(refreshUI){
			  // The result has to be set before super.onBackPressed, which finishes the activity
			  // and delivers it.
			  setResult(Constants.FDV_RESULT_CODE_REFRESH_SCREEN);
		  }
		  super.onBackPressed();
	  }
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fdv_detail_activity);
		setTitle(getString(R.string.title_fdv_detail));
        final DetailFragment mFragment = new DetailFragment();
        Bundle bundle  = new Bundle();
        // An extra that is missing becomes a default: -1 for the sequence ID, 0 for both dates,
        // false for the flags and null for the strings.
        bundle.putLong(KEY_CALL_SEQUENCE_ID, getIntent().getLongExtra(KEY_CALL_SEQUENCE_ID, -1));
        bundle.putString(KEY_VOICEMAIL_MESSAGE_ID, getIntent().getStringExtra(KEY_VOICEMAIL_MESSAGE_ID));
        bundle.putString(KEY_CALL_TYPE, getIntent().getStringExtra(KEY_CALL_TYPE));
        bundle.putString(KEY_TN, getIntent().getStringExtra(KEY_TN));
        bundle.putString(KEY_CALLER_NAME, getIntent().getStringExtra(KEY_CALLER_NAME));
        bundle.putLong(KEY_CALL_DATE, getIntent().getLongExtra(KEY_CALL_DATE, 0l));
        bundle.putLong(KEY_DELETION_DATE, getIntent().getLongExtra(KEY_DELETION_DATE, 0l));
        bundle.putBoolean(KEY_INDICATOR_URGENT, getIntent().getBooleanExtra(KEY_INDICATOR_URGENT, false));
        bundle.putBoolean(KEY_INDICATOR_PRIVATE, getIntent().getBooleanExtra(KEY_INDICATOR_PRIVATE, false));
        bundle.putString(KEY_PHONE_TYPE, getIntent().getStringExtra(KEY_PHONE_TYPE));
        bundle.putString(KEY_VOICEMAIL_DURATION, getIntent().getStringExtra(KEY_VOICEMAIL_DURATION));
        mFragment.setArguments(bundle);
        // The holder ID comes from the sso package's R class, and fdv_detail_activity has to
        // contain a view with that ID.
        getSupportFragmentManager().beginTransaction().replace(com.pelvatix.sso.R.id.fragholder, mFragment).commit();
	}
}
