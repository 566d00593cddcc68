/*
 * Stand-in for UMeng's share SDK (a social share service that is not rebuilt here): no platform
 * client runs here, so no result comes back to the activity.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
	private static final UMShareAPI api = new UMShareAPI();

	public static UMShareAPI get(Context context) {
		return api;
	}

	/**
	 * Empty here; UMeng's passes results to platforms.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
