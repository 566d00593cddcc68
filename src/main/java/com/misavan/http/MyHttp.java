/*
 * Sends GET requests through one shared AsyncHttpClient, so every caller uses the same client and
 * its handler gets the response asynchronously.
 */
package com.misavan.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求，所有请求共用一个AsyncHttpClient
 */
public class MyHttp {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}
}
