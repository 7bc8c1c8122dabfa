/*
 * Keeps navigation inside the activity's web view and hides the activity's progress bar once a
 * page has loaded.
 */
package com.jalrivik.radio;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageLoadClient extends WebViewClient {
	final MRadioMain activity;

	PageLoadClient(MRadioMain activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Loads the link in the same view and returns true, so no external browser is opened.
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view,
			String url) {
		Log.i("AndroPlayMain", "Overiding " + url);
		view.loadUrl(url);
		return true;
	}
}
