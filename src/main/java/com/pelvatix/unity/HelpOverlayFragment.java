/*
 * Shows a full-screen translucent image once per drawable resource id. It records in the
 * "help_overlay" preferences that the image was shown, and it dismisses when the image is tapped.
 */
package com.pelvatix.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class HelpOverlayFragment extends DialogFragment
{

  public static void showInstanceIfNeeded(FragmentActivity activity, int help_overlay) {
    String key = String.format("help_overlay_%s", help_overlay);
    SharedPreferences prefs = activity.getSharedPreferences("help_overlay", Context.MODE_PRIVATE);
    boolean shown = prefs.getBoolean(key, false);

    HelpOverlayFragment frag = new HelpOverlayFragment();

    Bundle b = new Bundle();
    b.putInt("resid", help_overlay);
    frag.setArguments(b);

    if (!shown) {
      // The flag is committed before show, so later calls skip the overlay even if this one is
      // dismissed at once. The key also serves as the fragment tag.
      prefs.edit().putBoolean(key, true).commit();

      frag.show(activity.getSupportFragmentManager(), key);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The resource id travels in the arguments bundle, so it is still available when the fragment
    // is recreated.
    int resId = getArguments().getInt("resid");
    ImageView img = new ImageView(getActivity());
    img.setImageResource(resId);
    // FIT_XY stretches the image to the view size, ignoring its aspect ratio.
    img.setScaleType(ImageView.ScaleType.FIT_XY);
    img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });
    return img;
  }

}
