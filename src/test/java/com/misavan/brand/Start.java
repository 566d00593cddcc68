/*
 * Also holds the helpers the other Robolectric tests share: aiming Constants at a ShopServer,
 * finding an activity's web view, and idling or waiting on the main looper. start() launches
 * whatever activity the package's launch intent names, plays the first page load by hand, creates
 * the service that activity started, waits for its push login, then sends each message from the
 * push property and polls up to 50 rounds of 100 ms per message, printing what appeared.
 */
package com.misavan.brand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.misavan.utils.Constants;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.PushServer;
import server.ShopServer;

/**
 * Starts the app with Robolectric as its host, beside the shop and push stubs from stubs/, and prints
 * what it shows: mvn -q test -Dtest=Start -Dpush='[{"appid":"3001","title":"…","content":"…","url":"…"}]'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * How many notifications and toasts print() has already reported, so each call prints only new
	 * ones.
	 */
	private int notifications, toasts;

	@Test
	public void start() throws Exception {
		ShopServer shop = new ShopServer(0);
		PushServer push = new PushServer(6666);
		try {
			pointConstantsAt(shop);
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup().get();
			// Robolectric's WebView calls no client: play its part for the first page load.
			WebView appView = appView(activity);
			ShadowWebView web = shadowOf(appView);
			String page = web.getLastLoadedUrl();
			web.getWebViewClient().onPageStarted(appView, page, null);
			web.getWebChromeClient().onProgressChanged(appView, 100);
			web.getWebViewClient().onPageFinished(appView, page);
			System.out.println("page: " + page);

			Intent service = shadowOf(app).getNextStartedService();
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
			waitFor(() -> !push.getLogins().isEmpty());
			System.out.println("login: " + push.getLogins());
			print(app);

			// Defaults to an empty array, so without -Dpush only the page and the login are
			// printed.
			JSONArray messages = new JSONArray(System.getProperty("push", "[]"));
			for (int m = 0; m < messages.length(); m++) {
				push.send(messages.getJSONObject(m).toString());
				System.out.println("sent: " + messages.getJSONObject(m));
				// Stops at the first round that printed something, or after 50 rounds.
				for (int i = 0; i < 50 && !print(app); i++) {
					idle(100);
				}
			}
		} finally {
			push.stop();
			shop.stop();
		}
	}

	/** The shop URLs on the stub's localhost:port instead of shop.example, and the push host this machine. */
	static void pointConstantsAt(ShopServer shop) {
		String hostAndQuery = "//[^/]+/([^?]*\\?).*", at = "//localhost:" + shop.getPort() + "/$1";
		Constants.GET_SHARE_INFO_URL = Constants.GET_SHARE_INFO_URL.replaceFirst(hostAndQuery, at);
		Constants.GET_USER_ID_FOREPART = Constants.GET_USER_ID_FOREPART.replaceFirst(hostAndQuery, at);
		Constants.PUSH_HOST = "localhost";
		// Nulled so a test never reuses the previous test's session or user id.
		Constants.SESSION = null;
		Constants.USER_ID = null;
	}

	static WebView appView(Activity activity) {
		// Takes the content view's first child, which is where setContentView puts the web view.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static void idle(long millis) throws InterruptedException {
		// Runs only what is already due on the main looper, then sleeps so background threads can
		// progress.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
	}

	/** Idles the main looper until done holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			idle(50);
		}
		// Checked once more, so a timeout fails the test with the condition still false.
		Assert.assertTrue(done.call());
	}

	/** Prints the notifications and toasts shown since the last call; true when there were any. */
	private boolean print(Application app) {
		ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		boolean shown = false;
		// Walks from the last reported index up to the manager's current count.
		for (; notifications < manager.size(); notifications++, shown = true) {
			Notification n = manager.getAllNotifications().get(notifications);
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> " + tap.getComponent().getShortClassName()
					+ " " + tap.getStringExtra("url"));
		}
		// Only the latest toast's text is printed, even if several appeared since the last call.
		if (toasts < ShadowToast.shownToastCount()) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			shown = true;
		}
		return shown;
	}
}
