/*
 * Stand-in for UMeng's share SDK (a social share service that is not rebuilt here): a shared image.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public final String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}
}
