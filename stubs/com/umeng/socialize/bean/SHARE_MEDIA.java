/*
 * Stand-in for UMeng's share SDK (a social share service that is not rebuilt here): the platforms.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, ALIPAY, EMAIL, SMS, RENREN, DOUBAN, YIXIN, YIXIN_CIRCLE
}
