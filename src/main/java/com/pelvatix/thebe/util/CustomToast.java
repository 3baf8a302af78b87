/*
 * Shows one long-duration toast at a time, built from a custom inflated layout. An earlier toast
 * held in the shared static currentToast is cancelled before a new one is built, given the message
 * text and shown. Touching the toast's layout cancels whichever toast is current at that moment.
 */
package com.pelvatix.thebe.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.oxygen.R;

/**
 * Provides a mechanism for displaying a custom {@link Toast}.
 * 
 */
public class CustomToast {
  public static Toast currentToast;

  /**
   * Method for displaying custom toast message.
   * 
   * @param ctx
   *          The context.
   * @param msgtext
   *          The message to display.
   */
  public static void customToast(final Context ctx, final String msgtext) {
    // Cancelling first makes rapid calls replace the shown message instead of queueing behind it.
    if (CustomToast.currentToast != null) {
      CustomToast.currentToast.cancel();
    }
    final LayoutInflater li = (LayoutInflater) ctx
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View layout = li.inflate(R.layout.custom_toast, null);
    CustomToast.currentToast = new Toast(ctx.getApplicationContext());
    CustomToast.currentToast.setDuration(Toast.LENGTH_LONG);
    CustomToast.currentToast.setView(layout);
    // The custom_toast layout must contain a TextView with id text, because the message is written
    // there.
    final TextView text = (TextView) layout.findViewById(R.id.text);
    text.setText(msgtext);
    CustomToast.currentToast.show();
    if (layout != null) {
      layout.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(final View pV, final MotionEvent pEvent) {
          // Returns true, consuming the touch, only when there was a current toast to cancel.
          boolean r = false;
          if (CustomToast.currentToast != null) {
            CustomToast.currentToast.cancel();
            r = true;
          }
          return r;
        }
      });
    }
  }

}
