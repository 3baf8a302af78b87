/*
 * Shows a WebView page inside a layout chosen by the caller. The arguments give the layout id, an
 * optional activity title and the URL, and the URL is loaded once the view exists.
 */
package com.pelvatix.bhr4.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvatix.bhr4.R;

public class WebInfoFragment extends Fragment {

    /**
     * Layout id.
     */
    private int layoutResId;

    private String loadUrl;

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            if (!TextUtils.isEmpty(args.getString("com.pelvatix.bhr4.extra.title"))) {
                getActivity().setTitle(args.getString("com.pelvatix.bhr4.extra.title"));
            }
            layoutResId = args.getInt("com.pelvatix.bhr4.extra.info.layout_id");
            loadUrl = args.getString("com.pelvatix.bhr4.extra.info.load_url");
        }

        View layout = inflater.inflate(layoutResId, null);
        // The layout must contain a WebView with id R.id.webview, since loadContent calls it
        // without a null check.
        webView = (WebView) layout.findViewById(R.id.webview);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits for onViewCreated, after onCreateView has set both webView and loadUrl.
        loadContent();
    }

    private void loadContent() {
        webView.loadUrl(loadUrl);
    }
}
