/*
 * Stand-in for UMeng's share SDK (a social share service that is not rebuilt here): keeps each
 * platform's keys as the app gives them.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {
	public static final Map<SHARE_MEDIA, String[]> configs = new HashMap<SHARE_MEDIA, String[]>();

	public static void setWeixin(String appId, String appSecret) {
		configs.put(SHARE_MEDIA.WEIXIN, new String[] {appId, appSecret});
	}

	public static void setSinaWeibo(String appKey, String appSecret) {
		configs.put(SHARE_MEDIA.SINA, new String[] {appKey, appSecret});
	}

	public static void setQQZone(String appId, String appKey) {
		configs.put(SHARE_MEDIA.QZONE, new String[] {appId, appKey});
	}

	public static void setYixin(String appId) {
		configs.put(SHARE_MEDIA.YIXIN, new String[] {appId});
	}

	public static void setAlipay(String appId) {
		configs.put(SHARE_MEDIA.ALIPAY, new String[] {appId});
	}
}
