/*
 * Tells the user there is no network. Retry re-runs the waiting task (which checks again); back
 * (handled by SolverActivity) cancels it.
 */
package com.pelvatix.jibe.units;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvatix.jibe.SolverFragment;
import com.pelvatix.oxygen.R;

/**
 * Builds its screen in code rather than from a layout file, as a centred vertical stack of the
 * no-network message and a Retry button whose only action is SolverFragment's finish().
 */
public class NetCheckFragment extends SolverFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView message = new TextView(getActivity());
        message.setText(R.string.networknotavailable);
        // The layout's gravity centres the views as blocks, while this one also centres the
        // message's wrapped lines inside the TextView.
        message.setGravity(Gravity.CENTER);
        layout.addView(message);
        Button retry = new Button(getActivity());
        retry.setText("Retry");
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike EulaFragment's Accept, nothing is saved before finish(), so the button
                // changes no state of its own.
                finish();
            }
        });
        layout.addView(retry);
        return layout;
    }
}
