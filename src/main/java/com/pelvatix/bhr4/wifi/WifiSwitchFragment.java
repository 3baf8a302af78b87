/*
 * Shows a screen with one button that sets the static wifion flag and pops the back stack. The
 * flag is static, so other code can read it after this fragment is gone; nothing here sets it back
 * to false.
 */
package com.pelvatix.bhr4.wifi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatix.bhr4.R;
import com.pelvatix.linea.ui.ViewHolder;

    public class WifiSwitchFragment extends Fragment {

    /**
     * Shared by every instance of this fragment and kept for the life of the process.
     */
    public static boolean wifion = false;
    View layout_2;
    ViewHolder holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout_ attributes on the XML root are not applied.
        layout_2 = inflater.inflate(R.layout.bhr4_fragment_wifiswitch, null);
        holder = ViewHolder.getHolder(layout_2);

        // setting onClickListener
        holder.getButton(R.id.wifion).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wifion = true;
                        getFragmentManager().popBackStack();
                    }
                });

        getActivity().setTitle("Wifi Network");

        return layout_2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
