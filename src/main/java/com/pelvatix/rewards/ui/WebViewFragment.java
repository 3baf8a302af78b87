/*
 * Shows one web page, full screen: the URL comes in the EXTRA_URL argument (a bundled asset such
 * as the rewards terms, or a remote page). Links open inside the same view.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

public class WebViewFragment extends SherlockFragment {

	public static final String EXTRA_URL = "com.pelvatix.rewards.ui.WebViewFragment.EXTRA_URL";

	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		return mWebView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A recreated view restores its own page; otherwise the page named in the arguments loads.
		if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
			mWebView.loadUrl(getArguments().getString(EXTRA_URL));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mWebView != null) {
			mWebView.saveState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroyView();
	}
}
