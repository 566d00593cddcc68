/*
 * Stand-in for Cordova 2.x's CordovaWebView, which no registry serves: the app's web view.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
	public CordovaWebView(Context context) {
		super(context);
	}
}
