/*
 * Forwards every call state change to a Handler as a message with what 1 and the state in arg1,
 * and keeps the latest state for getPhoneState.
 */
package com.pelvatix.fios.voice.ui.voicemailplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;

public class VoiceMailPhoneStateListener extends PhoneStateListener {

	Context context;
	private Handler mHandler;
	private int mPhoneState;

	public int getPhoneState() {

		// Returns the last call state reported to onCallStateChanged.
		return mPhoneState;

	}

	/**
	 * Package-private; setHandler must be called before the first state change, since
	 * onCallStateChanged sends to mHandler unconditionally.
	 */
	VoiceMailPhoneStateListener(Context ctx) {

		this.context = ctx;
	}

	public void setHandler(Handler handler) {

		mHandler = handler;

	}

	public void onCallStateChanged(int state, String incomingNumber) {
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = state;
		// Stored before the message is sent, so a handler that reads getPhoneState sees the new
		// state.
		mPhoneState = state;
		mHandler.sendMessage(msg);
	}

}
