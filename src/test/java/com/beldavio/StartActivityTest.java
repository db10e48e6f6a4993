/*
 * Tests StartActivity, the launch screen. It shows the manifest version and hides its content when
 * offline or when the update check gets no reply. It goes on to MainActivity when the server's
 * version is not newer, and offers a download dialog when it is. Tests may run an UpdateServer at
 * the app's update URL that answers with one version and a download address.
 */
package com.beldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.beldavio.activity.MainActivity;
import com.beldavio.activity.StartActivity;
import com.evvodex.spreadorder.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

public class StartActivityTest extends AppTest {
	private UpdateServer server;

	/**
	 * A null version starts no server, so the update request fails.
	 */
	private StartActivity launch(String serverVersion) throws Exception {
		if (serverVersion != null) {
			server = new UpdateServer(app.getString(R.string.url_updata), serverVersion, "http://127.0.0.1:18626/spreadorder.apk");
		}
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		idleFor(10);
		return activity;
	}

	private AlertDialog waitForDialog() throws Exception {
		// Polled because the dialog appears only after the background check returns.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void showsManifestVersion() throws Exception {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals("版本V1.0.0", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void noNetworkHidesContentAndFlushChecksAgain() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// The real network is removed for launch and later restored; flush then re-checks and
		// shows the content until the failing request hides it again.
		shadowOf(manager).setActiveNetworkInfo(null);
		StartActivity activity = launch(null);
		View content = activity.findViewById(R.id.start_rel);
		assertEquals(View.GONE, content.getVisibility());

		shadowOf(manager).setActiveNetworkInfo(network);
		activity.findViewById(R.id.flush_btn).performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		waitUntil(() -> content.getVisibility() == View.GONE);
	}

	/** The README's start command: the update check against the stand-in server goes on into MainActivity. */
	@Test
	public void sameVersionOpensMainActivity() throws Exception {
		// Same version as installed: StartActivity finishes and names MainActivity as next, and
		// that Intent then starts MainActivity.
		StartActivity activity = launch("1.0.0");
		waitUntil(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		WebView webView = (WebView) startMain(next).findViewById(R.id.webView1);
		assertEquals(app.getString(R.string.url_index), shadowOf(webView).getLastLoadedUrl());
		System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void newerVersionOffersDownload() throws Exception {
		// 1.0.1 is newer, so the positive button opens the download address with ACTION_VIEW and
		// finishes.
		StartActivity activity = launch("1.0.1");
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:18626/spreadorder.apk", view.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerVersionDeclinedOrCancelledOpensMainActivity() throws Exception {
		StartActivity activity = launch("1.1.0");
		click(waitForDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// launch(null) leaves the 1.1.0 server running, so the dialog returns; cancelling it also
		// goes on to MainActivity.
		activity = launch(null);
		waitForDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void versionsCompareSegmentBySegment() throws Exception {
		// Segments compare as numbers: 0.9.10 loses to 1.0.0 at the first segment, so there is no
		// dialog; 1.1 beats 1.0.0 at the second segment despite having fewer segments.
		StartActivity activity = launch("0.9.10");
		waitUntil(() -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Stopped here so the next server can take the address; stopServer stops that one.
		server.stop();

		launch("1.1");
		assertTrue(waitForDialog().isShowing());
	}

	@Test
	public void emptyReplyHidesContent() throws Exception {
		// With no server the content starts visible, hides once the failed check returns, and the
		// screen stays open.
		StartActivity activity = launch(null);
		View content = activity.findViewById(R.id.start_rel);
		assertEquals(View.VISIBLE, content.getVisibility());
		waitUntil(() -> content.getVisibility() == View.GONE);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void savedPrinterSwitchesBluetoothOn() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without a saved printer, launch leaves Bluetooth off; with an address saved in the bt
		// preferences, launch switches it on.
		adapter.disable();
		View content = launch(null).findViewById(R.id.start_rel);
		assertFalse(adapter.isEnabled());
		waitUntil(() -> content.getVisibility() == View.GONE);

		app.getSharedPreferences("bt", 0).edit().putString("address", "00:11:22:33:44:55").commit();
		View saved = launch(null).findViewById(R.id.start_rel);
		assertTrue(adapter.isEnabled());
		waitUntil(() -> saved.getVisibility() == View.GONE);
	}
}
