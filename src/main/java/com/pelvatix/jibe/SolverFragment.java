/*
 * Base for screens hosted by SolverActivity. finish reports success to the host, while cancel and
 * the deprecated dismiss report cancellation. The host must implement ResultListener.
 */
package com.pelvatix.jibe;

import android.support.v4.app.Fragment;

public abstract class SolverFragment extends Fragment {
	
	private Exception exception;
	
	public final Exception getLastException() {
		return exception;
	}

	public final void setLastException(Exception exception) {
		this.exception = exception;
	}

	protected void finish() {
		((ResultListener)getActivity()).onResult(false);
	}
	
	protected void cancel() {
		((ResultListener)getActivity()).onResult(true);
	}
	
	@Deprecated
	protected void dismiss() {
	  ((ResultListener)getActivity()).onResult(true);
	}
}
