/*
 * Tests the WebView shell of MainActivity. The index loads with JavaScript and the resorder
 * bridge, and a load error swaps in a retry layout. Links go to the dialler, to ACTION_VIEW or to
 * an in-place load, or are refused while offline. Back walks history before a two-press exit. The
 * file chooser returns the picked Uri or null, and the bridge toasts, plays a looping sound and
 * opens the printer list.
 */
package com.beldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldavio.activity.ConnectBTPairedActivity;
import com.beldavio.activity.MainActivity;
import com.beldavio.activity.SettingActivity;
import com.evvodex.spreadorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {
	/**
	 * Any page other than the index; Robolectric's WebView never fetches it.
	 */
	private static final String OTHER_PAGE = "http://127.0.0.1:18626/order";

	private MainActivity activity;
	private WebView webView;

	private void launch() {
		activity = startMain();
		webView = (WebView) activity.findViewById(R.id.webView1);
	}

	private MainActivity.WebAppInterface bridge() {
		// The object the page's script sees under the name resorder.
		return (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("resorder");
	}

	@Test
	public void loadsIndexWithBridgeAndReloadsAfterError() {
		launch();
		assertEquals(app.getString(R.string.url_index), shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// The user agent keeps its default text and gets the app's suffix appended.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" /0xiaoAppBT"));

		// Error -2 on a page hides the web layout; the flush button then reloads the same WebView
		// exactly once.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", OTHER_PAGE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.web_layout).getVisibility());
		activity.findViewById(R.id.flush_btn).performClick();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void indexPageClearsHistory() {
		launch();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// History is cleared only when the finished page is the index, so back cannot go past it.
		client.onPageFinished(webView, OTHER_PAGE);
		assertFalse(shadowOf(webView).wasClearHistoryCalled());
		client.onPageFinished(webView, app.getString(R.string.url_index));
		assertTrue(shadowOf(webView).wasClearHistoryCalled());
	}

	@Test
	public void linksDialOrLoadOrNeedNetwork() throws Exception {
		launch();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// tel: becomes ACTION_DIAL; the mail link and the .apk link both leave as ACTION_VIEW
		// carrying the same URL.
		for (String url : new String[] { "tel:02012345678", "mailto:a@b.cn", "http://127.0.0.1:18626/app.apk" }) {
			client.shouldOverrideUrlLoading(webView, url);
			Intent link = shadowOf(activity).getNextStartedActivity();
			assertEquals(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, link.getAction());
			assertEquals(url, link.getDataString());
		}
		// An ordinary page URL loads in place instead of leaving the app.
		client.shouldOverrideUrlLoading(webView, OTHER_PAGE);
		assertEquals(OTHER_PAGE, shadowOf(webView).getLastLoadedUrl());

		// After a no-connectivity broadcast the next link only shows a network toast, so the last
		// loaded URL stays OTHER_PAGE.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		client.shouldOverrideUrlLoading(webView, OTHER_PAGE + "/2");
		assertEquals(OTHER_PAGE, shadowOf(webView).getLastLoadedUrl());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请连接网络"));

		// the page's resource requests come on a WebView thread that has no Looper
		FutureTask<WebResourceResponse> request = new FutureTask<WebResourceResponse>(() -> client.shouldInterceptRequest(webView, OTHER_PAGE + "/app.js"));
		new Thread(request).start();
		assertNull(request.get());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void backGoesBackThenExitsOnSecondPress() {
		launch();
		// Two entries allow one step back; after the first press canGoBack is false.
		shadowOf(webView).pushEntryToHistory(app.getString(R.string.url_index));
		shadowOf(webView).pushEntryToHistory(OTHER_PAGE);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(webView.canGoBack());

		// With no history left the first press only warns; the second finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fileChooserHandsPickedUriOrNull() {
		launch();
		List<Uri> received = new ArrayList<Uri>();
		ValueCallback<Uri> callback = received::add;
		Uri picked = Uri.parse("content://media/1");

		// Each chooser result goes to the callback: the picked Uri on RESULT_OK, then null on
		// RESULT_CANCELED.
		shadowOf(webView).getWebChromeClient().openFileChooser(callback, "image/*", null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

		// A null accept type still opens a chooser.
		shadowOf(webView).getWebChromeClient().openFileChooser(callback, null, null);
		chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(picked, received.get(0));
		assertNull(received.get(1));
	}

	@Test
	public void settingButtonOpensSettings() {
		launch();
		activity.findViewById(R.id.settingbutton).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bridgeToastsSoundsAndOpensPrinterList() {
		launch();
		bridge().showToast("新订单");
		assertEquals("新订单", ShadowToast.getTextOfLatestToast());

		bridge().playSound();
		// soundPool is read by reflection; loop -1 means the incoming-order sound repeats until
		// stopSound.
		SoundPool pool = ReflectionHelpers.getField(activity, "soundPool");
		assertEquals(-1, shadowOf(pool).getResourcePlaybacks(R.raw.incomingorder).get(0).loop);
		bridge().stopSound();

		// setBT opens ConnectBTPairedActivity so a printer can be chosen.
		bridge().setBT();
		assertEquals(ConnectBTPairedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
