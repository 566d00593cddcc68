/*
 * Stand-in for Cordova 2.x's DroidGap, which no registry serves: an Activity that shows one web view,
 * with a splash image while the first page loads.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.widget.ImageView;

public class DroidGap extends Activity {
	protected CordovaWebView appView;
	private Dialog splashDialog;

	public void init() {
		CordovaWebView webView = new CordovaWebView(this);
		init(webView, new CordovaWebViewClient(this, webView), new CordovaChromeClient(this, webView));
	}

	public void init(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient webChromeClient) {
		appView = webView;
		appView.getSettings().setJavaScriptEnabled(true);
		appView.setWebViewClient(webViewClient);
		appView.setWebChromeClient(webChromeClient);
		setContentView(appView);
	}

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	/** Shows the "splashscreen" image for at most time ms, or until the page has loaded, and loads url. */
	public void loadUrl(String url, int time) {
		int splash = getIntent().getIntExtra("splashscreen", 0);
		if (splash != 0) {
			splashDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			ImageView image = new ImageView(this);
			image.setImageResource(splash);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			splashDialog.setContentView(image);
			splashDialog.show();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					removeSplashScreen();
				}
			}, time);
		}
		appView.loadUrl(url);
	}

	void removeSplashScreen() {
		if (splashDialog != null && splashDialog.isShowing()) {
			splashDialog.dismiss();
		}
	}
}
