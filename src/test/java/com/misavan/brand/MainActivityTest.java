/*
 * Drives MainActivity under Robolectric against a ShopServer on a free port, checking the start
 * page, its loading dialog, the page's injs bridge, picture uploads, the options menu and sharing.
 * Each test starts from pointAtShop, which aims Constants at the server, empties the static UMeng
 * key map and launches a fresh activity, so appView always belongs to the current activity.
 * Robolectric's WebView calls no client itself, so the tests call the web view and chrome clients,
 * and the injs methods by reflection, as the page would.
 */
package com.misavan.brand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.misavan.utils.Constants;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaChromeClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The JSON the page hands to injs.androidShare; the unknown-shop test expects its title,
	 * content and url in the plain-text share.
	 */
	private static final String SHARE = "{\"title\":\"春装上新\",\"logo\":\"http://shop.example/GuanJia/logo.png\","
			+ "\"content\":\"全场八折\",\"url\":\"http://shop.example/GuanJia/spring\"}";
	/**
	 * The URL MainActivity must load first: the bundled WebApp page with shopsid and time in its
	 * query.
	 */
	private static final String PAGE = "file:///android_asset/WebApp/index.html?shopsid=3&time=300000";
	private static ShopServer shop;
	private MainActivity activity;
	private WebView appView;

	@BeforeClass
	public static void startShop() throws Exception {
		// Port 0 lets the system pick a free port, which pointConstantsAt reads back with getPort;
		// one server serves the whole class.
		shop = new ShopServer(0);
	}

	@AfterClass
	public static void stopShop() {
		shop.stop();
	}

	@Before
	public void pointAtShop() {
		// Must come before launch, because the activity fetches the shop's share keys from
		// Constants as it starts.
		Start.pointConstantsAt(shop);
		// The map is static, so clearing it means any key a test sees was set by this launch and
		// not an earlier test.
		PlatformConfig.configs.clear();
		launch();
	}

	@Test
	public void startLoadsTheShopPageAndShowsLoadingWhileItLoads() throws Exception {
		assertEquals(PAGE, shadowOf(appView).getLastLoadedUrl());
		assertNotNull(shadowOf(appView).getJavascriptInterface("injs"));
		// Opening the asset proves the page the URL points at is packaged; close() releases the
		// stream.
		activity.getAssets().open("WebApp/index.html").close();
		Dialog loading = startPage();
		assertTrue(loading.isShowing());
		// Finishing the page must dismiss the loading dialog and leave its bar at 100, even though
		// no progress callback ran.
		shadowOf(appView).getWebViewClient().onPageFinished(appView, PAGE);
		assertFalse(loading.isShowing());
		assertEquals(100, ((ProgressBar) loading.findViewById(R.id.progressBar5)).getProgress());
	}

	@Test
	public void progressBarFollowsTheLoad() {
		ProgressBar bar = startPage().findViewById(R.id.progressBar5);
		// Chrome-client progress goes straight to the loading dialog's bar: 40 in, 40 shown.
		shadowOf(appView).getWebChromeClient().onProgressChanged(appView, 40);
		assertEquals(40, bar.getProgress());
	}

	@Test
	public void pageExitFinishes() throws Exception {
		Object injs = shadowOf(appView).getJavascriptInterface("injs");
		// Called by name through reflection, as the page calls it; the activity must then be
		// finishing.
		injs.getClass().getMethod("sysExit").invoke(injs);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pictureUploadHandsThePickOnceAndNullWhenCancelled() {
		CordovaChromeClient chrome = (CordovaChromeClient) shadowOf(appView).getWebChromeClient();
		final List<Uri> received = new ArrayList<Uri>();
		ValueCallback<Uri> page = new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				received.add(value);
			}
		};
		Uri first = Uri.parse("content://media/external/images/media/7");
		Uri second = Uri.parse("content://media/external/images/media/8");
		// Each of the three openFileChooser forms must start an image chooser with request code 1.
		chrome.openFileChooser(page);
		Intent chooser = chooser();
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(first));
		// A second result for the same chooser must be dropped because the callback was already
		// used, so received still holds only first.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(second));
		chrome.openFileChooser(page, "image/*");
		// A cancelled pick must still answer the page, with null.
		shadowOf(activity).receiveResult(chooser(), Activity.RESULT_CANCELED, null);
		chrome.openFileChooser(page, "image/*", "camera");
		shadowOf(activity).receiveResult(chooser(), Activity.RESULT_OK, new Intent().setData(second));
		assertEquals(Arrays.asList(first, null, second), received);
		final List<Uri[]> picked = new ArrayList<Uri[]>();
		// The newer form uses request code 2 and returns true, telling the web view the app will
		// call the callback itself.
		assertTrue(chrome.onShowFileChooser(appView, picked::add, null));
		shadowOf(activity).receiveResult(chooser(2), Activity.RESULT_OK, new Intent().setData(first));
		chrome.onShowFileChooser(appView, picked::add, null);
		shadowOf(activity).receiveResult(chooser(2), Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Uri[] {first}, picked.get(0));
		// Gives [first] then null: a cancelled pick answers null, not an empty array.
		assertEquals(Arrays.asList(picked.get(0), null), picked);
	}

	@Test
	public void clearMenuEmptiesTheCacheAndFinishes() throws Exception {
		File page = new File(activity.getCacheDir(), "page.html");
		File image = new File(activity.getCacheDir(), "images/logo.png");
		// A file directly in the cache and one in a subdirectory, so the clear must delete nested
		// files too.
		assertTrue(page.createNewFile() && image.getParentFile().mkdir() && image.createNewFile());
		Menu menu = menu();
		assertEquals("清除缓存", menu.findItem(R.id.clear).getTitle());
		activity.onOptionsItemSelected(menu.findItem(R.id.clear));
		assertFalse(page.exists() || image.exists());
		assertEquals("已成功为您清空缓存", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitMenuAsksAndFinishesOnlyOnExit() throws Exception {
		Menu menu = menu();
		assertEquals("退出", menu.findItem(R.id.exit).getTitle());
		activity.onOptionsItemSelected(menu.findItem(R.id.exit));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出吗？", shadowOf(ask).getTitle());
		// The negative button must leave the activity running; idle(0) runs the main looper so a
		// posted finish would show.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.idle(0);
		assertFalse(activity.isFinishing());
		activity.onOptionsItemSelected(menu.findItem(R.id.exit));
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void knownShopSharesThroughTheUmengPanel() throws Exception {
		// The keys arrive asynchronously after launch; waitFor idles until the WEIXIN entry is
		// set, and the values are the ones the server gives shop 3.
		Start.waitFor(() -> PlatformConfig.configs.containsKey(SHARE_MEDIA.WEIXIN));
		assertArrayEquals(new String[] {"wx-appid-3", "wx-secret-3"}, PlatformConfig.configs.get(SHARE_MEDIA.WEIXIN));
		assertArrayEquals(new String[] {"wb-key-3", "wb-secret-3"}, PlatformConfig.configs.get(SHARE_MEDIA.SINA));
		share();
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("春装上新", shadowOf(panel).getTitle());
		// The panel lists the display list in order, so item 3 must be WEIXIN; its failure reaches
		// the activity's listener, which toasts it.
		shadowOf(panel).clickOnItem(3);
		assertEquals("WEIXIN分享失败了", ShadowToast.getTextOfLatestToast());
		// After sharing, the activity calls the page's getFromAndroid() through a javascript: URL.
		assertEquals("javascript:getFromAndroid()", shadowOf(appView).getLastLoadedUrl());
	}

	@Test
	public void unknownShopSharesThroughTheSystemChooser() throws Exception {
		// The stub takes the first shopsid of the query: shop 99, which it doesn't know.
		Constants.GET_SHARE_INFO_URL += "shopsid=99&";
		launch();
		// Ten idles of 50 ms give the lookup time to answer; there is no condition to wait for,
		// since an unknown shop sets no keys.
		for (int i = 0; i < 10; i++) {
			Start.idle(50);
		}
		// Without keys the share must fall back to an ACTION_SEND chooser whose text puts the
		// title, content and url on separate lines.
		share();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("来自(春装上新)分享\n全场八折\nhttp://shop.example/GuanJia/spring", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("javascript:getFromAndroid()", shadowOf(appView).getLastLoadedUrl());
	}

	private void launch() {
		// setup() runs create, start and resume, so the page load and service start have been
		// requested by the time it returns.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		appView = Start.appView(activity);
	}

	private Dialog startPage() {
		// Plays the web view's page-start callback, which must show the loading dialog; the latest
		// dialog is returned for the caller to check.
		shadowOf(appView).getWebViewClient().onPageStarted(appView, PAGE, null);
		return ShadowDialog.getLatestDialog();
	}

	private Menu menu() {
		Menu menu = new RoboMenu(activity);
		// Fills an in-memory menu through the activity's own onCreateOptionsMenu, so items can be
		// found by id.
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** The chooser that MainActivity started for a picture, checked as the web view's page needs it. */
	private Intent chooser() {
		return chooser(1);
	}

	private Intent chooser(int requestCode) {
		// Returning the chooser intent lets receiveResult match the result to this request; the
		// checks require a titled chooser over an openable image GET_CONTENT.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals("File Chooser", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertTrue(get.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("image/*", get.getType());
		return started.intent;
	}

	/** The page's share button: injs.androidShare(json), called as the web view calls it. */
	private void share() throws Exception {
		Object injs = shadowOf(appView).getJavascriptInterface("injs");
		injs.getClass().getMethod("androidShare", String.class).invoke(injs, SHARE);
		// Runs whatever the call posted to the main looper, such as the panel or the chooser,
		// before the test looks.
		Start.idle(0);
	}
}
