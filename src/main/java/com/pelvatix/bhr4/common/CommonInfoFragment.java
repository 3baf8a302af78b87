/*
 * Shows a fixed layout whose resource id, along with an optional title for the activity, comes
 * from the fragment's arguments.
 */
package com.pelvatix.bhr4.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Common informational fragment.
 */
public class CommonInfoFragment extends Fragment {

    /**
     * The info text view.
     */
    private TextView infoTextView;

    /**
     * The info layout res id.
     */
    private int layoutResId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // A missing or empty title leaves the activity's current title unchanged.
            if (!TextUtils.isEmpty(args.getString("com.pelvatix.bhr4.extra.title"))) {
                getActivity().setTitle(args.getString("com.pelvatix.bhr4.extra.title"));
            }
            // Uses the same layout key as WebInfoFragment, so one argument bundle can feed either
            // fragment.
            layoutResId = args.getInt("com.pelvatix.bhr4.extra.info.layout_id");
        }

        return inflater.inflate(layoutResId, null);
    }
}
