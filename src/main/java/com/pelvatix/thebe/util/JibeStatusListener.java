package com.pelvatix.thebe.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pelvatix.jibe.TaskStatusListener;

/**
 * A generic status listener for handling Jibe background task statuses on a
 * generic activity view.
 * 
 * Default behavior:
 * 1. Display EmptyText message of @loadingMsg when Job/Task is starts.
  2. Display EmptyText updated @msg when job/task makes progress.
  3. Display EmptyText message of Exception.getMessage() when a Job/Task has error.
  4. Display EmptyText message of "Operation canceled" when a Job/Task is cancelled.
 */
public class JibeStatusListener extends TaskStatusListener {
  private Activity activity;
  private static final String defaultLoadingMsg = "Loading Data...";
  private String loadingMsg = defaultLoadingMsg;
  public static final String KEY_MESSAGE = "message";


  /**
   * Constructs a new instance.
   * 
   * @param activity
   *          The {@link Activity} to associate with.
   */
  public JibeStatusListener(final FragmentActivity activity) {
	  // The activity must not be null; toString() on it would throw before it is stored.
	  Log.e("---dbg---", "JibeStatusListener activity="+activity.toString());
    this.activity = activity;
  }

  /**
   * Constructs a new instance.
   * 
   * @param activity
   *          The {@link Activity} to associate with.
   * @param loadmsg
   *          The loading message, or null for the default.
   */
  public JibeStatusListener(final FragmentActivity activity, String loadmsg) {
	  Log.e("---dbg---", "JibeStatusListener activity="+activity.toString()
			  +"; loadingmsg="+loadmsg);
    this.activity = activity;
    // A null message keeps the default loading text.
    if(loadmsg != null)
        this.loadingMsg = loadmsg;
  }

  /*
   * (non-Javadoc)
   * @see com.pelvatix.jibe.TaskStatusListener#onStarted(android.os.Bundle)
   */
  @Override
  public void onStarted(final Bundle pBundle) {
	  
	  Log.e("---dbg---","JibeStatusListener.onStarted():");
    // Starting shows the progress view and, through setProgressBar(true), replaces the empty text
    // with loadingMsg.
    setIndeterminateProgress(true);
    setProgressBar(true);
  }

  /*
   * (non-Javadoc)
   * @see com.pelvatix.jibe.TaskStatusListener#onProgress(android.os.Bundle)
   */
  @Override
  public void onProgress(final Bundle pBundle) {
	  Log.e("---dbg---","JibeStatusListener.onProgress():");
    // Progress without a "message" key leaves the text as it is.
    if (pBundle.containsKey(KEY_MESSAGE)) {
      setEmptyText(pBundle.getString(KEY_MESSAGE));
    }
  }

  /*
   * (non-Javadoc)
   * @see com.pelvatix.jibe.TaskStatusListener#onError(android.os.Bundle,
   * java.lang.Exception)
   */
  @Override
  public void onError(final Bundle pBundle, final Exception pException) {
	  Log.e("---dbg---","JibeStatusListener.onError():");
    setProgressBar(false);
    // The exception message may be null, which clears the empty text.
    setEmptyText(pException.getMessage());
  }

  /*
   * (non-Javadoc)
   * @see com.pelvatix.jibe.TaskStatusListener#onSuccess(android.os.Bundle)
   */
  @Override
  public void onSuccess(final Bundle pBundle) {
    // Default behavior is to do nothing.
  }
  
  /*
   * (non-Javadoc)
   * @see com.pelvatix.jibe.TaskStatusListener#onCanceled(android.os.Bundle)
   */
  @Override
  public void onCanceled(final Bundle pBundle) {
    // Cancelling changes only the text; the progress view stays as it was until onFinished hides
    // it.
    setEmptyText("Operation canceled.");
  }

  /*
   * (non-Javadoc)
   * @see com.pelvatix.jibe.TaskStatusListener#onFinished(android.os.Bundle)
   */
  @Override
  public void onFinished(final Bundle pBundle) {
	  Log.e("---dbg---","JibeStatusListener.onFinished():");
    setIndeterminateProgress(false);
    setProgressBar(false);
  }

  /**
   * Intentionally empty; calls are kept so the lifecycle steps stay paired.
   */
  private void setIndeterminateProgress(final boolean pValue) {
  }

  /**
   * Views are looked up on each call, so a layout without android.R.id.empty or
   * android.R.id.progress is skipped quietly.
   */
  private void setEmptyText(final String pMsg) {
    final TextView txt = (TextView) this.activity
        .findViewById(android.R.id.empty);
    Log.e("---dbg---","JibeStatusListener.setEmptyText(): msg="+pMsg);
    if (txt != null) {
      txt.setText(pMsg);
    }
  }

  /**
   * Default implementation to set the progress bar visible through the
   * view with the ID android.R.id.progress.
   */
  private void setProgressBar(final boolean pValue) {
    if (pValue) {
      setEmptyText(this.loadingMsg);
    }
    final View v = this.activity.findViewById(android.R.id.progress);
    Log.e("---dbg---","JibeStatusListener.setProgressBar(): loadingAnimationView="+(v==null?"null":"not null"));
    if (v != null) {
      v.setVisibility(pValue ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Reset loading progress status msg to default
   */
  public void resetLoadingMsg(){
      // Both the reset and the setter show the new text at once, not only at the next start.
      this.loadingMsg = defaultLoadingMsg;
      setEmptyText(this.loadingMsg);
  }
  
  /**
   * Set loading progress status msg dynamically when needed
   */
  public void setLoadingMsg(String msg){
      this.loadingMsg = msg;
      setEmptyText(this.loadingMsg);
  }
}
