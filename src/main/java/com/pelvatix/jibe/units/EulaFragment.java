/*
 * Shows the licence agreement. Accept records it and re-runs the waiting task; back (handled by
 * SolverActivity) declines, which cancels the task.
 */
package com.pelvatix.jibe.units;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvatix.jibe.SolverFragment;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppUtil;

public class EulaFragment extends SolverFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eula_layout, container, false);
        ((WebView) view.findViewById(R.id.eulaWebView)).loadUrl("file:///android_asset/eula.html");
        view.findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.setEulaAccepted(getActivity());
                finish();
            }
        });
        return view;
    }
}
