/*
 * Stand-in for UMeng's share SDK (a social share service that is not rebuilt here): open() shows a
 * plain panel titled with the share's title that lists the platforms; no platform client exists
 * here, so choosing one reports an error for it to the listeners.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
	private Activity activity;
	private SHARE_MEDIA[] displayList = {};
	private UMShareListener[] listeners = {};
	private String title, text, targetUrl;
	private UMImage media;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		displayList = list;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction withTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
		return this;
	}

	public ShareAction setListenerList(UMShareListener... listeners) {
		this.listeners = listeners;
		return this;
	}

	public void open() {
		String[] names = new String[displayList.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = displayList[i].name();
		}
		new AlertDialog.Builder(activity).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (UMShareListener listener : listeners) {
					// Every pick reports onError here, since no platform client runs; UMeng's own
					// panel hands the share to the chosen platform and reports its real outcome.
					listener.onError(displayList[which], new IllegalStateException(displayList[which] + " client not installed"));
				}
			}
		}).show();
	}
}
