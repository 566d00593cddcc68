/*
 * Stand-in for Cordova 2.x's CordovaWebViewClient, which no registry serves: keeps page loads in the
 * app's web view and takes the splash image down when a page has loaded.
 */
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {
	private DroidGap ctx;

	public CordovaWebViewClient(DroidGap ctx, CordovaWebView view) {
		this.ctx = ctx;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		ctx.removeSplashScreen();
	}
}
