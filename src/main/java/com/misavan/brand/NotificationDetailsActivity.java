/*
 * Shows a pushed message's page: a full-screen WebView, with JavaScript on, loads the URL given in
 * the launching intent's "url" extra.
 */
package com.misavan.brand;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 推送消息详情，显示消息的url
 */
public class NotificationDetailsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
