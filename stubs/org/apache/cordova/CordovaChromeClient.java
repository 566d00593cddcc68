/*
 * Stand-in for Cordova 2.x's CordovaChromeClient, which no registry serves: the web view's chrome
 * client, with the file chooser forms that older web views call for <input type="file">.
 */
package org.apache.cordova;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class CordovaChromeClient extends WebChromeClient {
	/**
	 * Both constructors ignore their arguments, unlike Cordova's client, which keeps them.
	 */
	public CordovaChromeClient(DroidGap ctx) {
	}

	public CordovaChromeClient(DroidGap ctx, CordovaWebView app) {
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		openFileChooser(uploadMsg, "");
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooser(uploadMsg, acceptType, null);
	}

	/** No chooser of its own: nothing is picked. */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		uploadMsg.onReceiveValue(null);
	}
}
