/*
 * Runs MainActivity and MyNotificationService under Robolectric against a ShopServer and a
 * PushServer on port 6666, checking the push login, how messages become notifications or toasts,
 * the no-network case, reconnection on screen-on and the restart on destroy. Each test launches
 * the activity, which must start the service; the service is then created by hand from that start
 * intent and must log in exactly once before the test goes on. After each test the server closes
 * its sessions and the app must clear Constants.SESSION.
 */
package com.misavan.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misavan.utils.Constants;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.PushServer;
import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The user id the shop gives the app; only messages whose appid matches it become
	 * notifications.
	 */
	private static final String USER = "3001";
	private static ShopServer shop;
	private static PushServer push;
	private Application app;
	private ServiceController<MyNotificationService> service;

	@BeforeClass
	public static void startServers() throws Exception {
		shop = new ShopServer(0);
		// A fixed port, unlike the shop's: pointConstantsAt sets only the push host, so the app
		// must connect to this port on its own.
		push = new PushServer(6666);
	}

	@AfterClass
	public static void stopServers() {
		push.stop();
		shop.stop();
	}

	@Before
	public void startApp() throws Exception {
		Start.pointConstantsAt(shop);
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Robolectric runs no started service by itself, so one is built from the intent the
		// activity started and created.
		service = Robolectric.buildService(MyNotificationService.class, shadowOf(app).getNextStartedService()).create();
		// Exactly one login; a second would mean the service connected twice.
		Start.waitFor(() -> push.getLogins().size() == 1);
	}

	@After
	public void closeSessions() throws Exception {
		push.closeSessions();
		// Checks that the app drops its session when the server closes it, before the next test
		// logs in.
		Start.waitFor(() -> Constants.SESSION == null);
	}

	@Test
	public void connectLogsInWithTheShopsUserIdAndTheDeviceId() {
		// The login text is the user id, "=", then a 32-digit upper-case hex device id.
		assertTrue(Constants.UNIQUE_ID.matches("[0-9A-F]{32}"));
		assertEquals(Arrays.asList(USER + "=" + Constants.UNIQUE_ID), push.getLogins());
	}

	@Test
	public void messagesForTheUserBecomeNotificationsThatOpenTheirUrl() throws Exception {
		// Two messages for USER must give two notifications in order, each with the message's
		// title and content, a fixed ticker, the app icon and auto-cancel.
		push.send(message(USER, "新品上架", "http://shop.example/GuanJia/new"));
		push.send(message(USER, "限时折扣", "http://shop.example/GuanJia/sale"));
		Start.waitFor(() -> notifications().size() == 2);
		Notification first = notifications().get(0);
		assertEquals("新品上架", first.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("新品上架的内容", first.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("您有一条新的消息,请注意查看...", first.tickerText);
		assertEquals(R.drawable.icon, first.getSmallIcon().getResId());
		assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("限时折扣", notifications().get(1).extras.getCharSequence(Notification.EXTRA_TITLE));
		// The tap intent, replayed into NotificationDetailsActivity, must carry the url extra that
		// activity loads.
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, tap).setup().get();
		assertEquals("http://shop.example/GuanJia/new", shadowOf(Start.appView(details)).getLastLoadedUrl());
	}

	@Test
	public void anotherUsersMessageShowsAToastAndTheSessionLives() throws Exception {
		push.send(message("9999", "别人的消息", "http://shop.example/GuanJia/other"));
		// Another user's message only toasts the app's user id, eight asterisks and the other
		// appid, here 3001********9999; the next message for USER must still notify, so the
		// session lives on.
		Start.waitFor(() -> (USER + "********9999").equals(ShadowToast.getTextOfLatestToast()));
		push.send(message(USER, "新品上架", "http://shop.example/GuanJia/new"));
		Start.waitFor(() -> notifications().size() == 1);
	}

	@Test
	public void withoutNetworkNoNotificationIsPostedButMobileDataIsEnough() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivity.getActiveNetworkInfo();
		assertEquals(ConnectivityManager.TYPE_MOBILE, mobile.getType());
		// With Wi-Fi disconnected and no active network, the message is received but must become
		// the no-network toast with nothing posted.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, false));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		expectNoNetworkToast();
		assertEquals(0, notifications().size());
		// Restoring mobile data alone must be enough for the next message to notify.
		shadowOf(connectivity).setActiveNetworkInfo(mobile);
		push.send(message(USER, "新品上架", "http://shop.example/GuanJia/new"));
		Start.waitFor(() -> notifications().size() == 1);
	}

	@Test
	public void screenOnConnectsAgain() throws Exception {
		Object first = Constants.SESSION;
		// Screen-on must make the app log in again with a new session object, so a second login
		// appears.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Start.waitFor(() -> push.getLogins().size() == 2);
		assertNotSame(first, Constants.SESSION);
	}

	@Test
	public void destroyedServiceUnregistersAndStartsAgain() {
		// Destroying must unregister every receiver and ask for the service to be started again.
		service.destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertEquals(MyNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private void expectNoNetworkToast() throws Exception {
		// Reset so the toast awaited below can only come from this message.
		ShadowToast.reset();
		push.send(message(USER, "新品上架", "http://shop.example/GuanJia/new"));
		Start.waitFor(() -> "世界上最遥远的距离就是没有网络".equals(ShadowToast.getTextOfLatestToast()));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Content is the title plus 的内容, which the notification test expects as its text.
	 */
	private static String message(String appid, String title, String url) throws Exception {
		return new JSONObject().put("appid", appid).put("title", title).put("content", title + "的内容").put("url", url).toString();
	}
}
