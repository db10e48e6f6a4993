/*
 * Tests incoming-call capture. Turning it on from SettingActivity needs Wi-Fi, stores "true" under
 * "open" in the PNCapture preferences and starts ListenIncomingService, which sends each ringing
 * number over UDP. Turning it off stops the service and stores "false". MainActivity restarts
 * capture when the stored value was left on.
 */
package com.beldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;

import com.beldavio.activity.SettingActivity;
import com.beldavio.receiver.UdpHelper;
import com.beldavio.service.Global;
import com.beldavio.service.ListenIncomingService;
import com.evvodex.spreadorder.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class CaptureTest extends AppTest {

	@Before
	public void connectWifi() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every test starts with a connected Wi-Fi network, which the settings screen checks
		// before allowing capture.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private String captureSetting() {
		// Gives "false" when nothing was stored, as after a fresh install.
		return app.getSharedPreferences("PNCapture", 0).getString("open", "false");
	}

	private SettingActivity openSettings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Turns capture on from the settings screen and creates the service that it starts. */
	private void turnOn() throws Exception {
		SettingActivity settings = openSettings();
		((RadioButton) settings.findViewById(R.id.radio1)).performClick();
		// The service is created by hand because Robolectric only records the start request; the
		// helper then waits for the screen to finish and for the UDP send thread to publish its
		// handler.
		startNextService(ListenIncomingService.class);
		waitUntil(() -> settings.isFinishing());
		waitUntil(() -> UdpHelper.getSendThreadHandler() != null);
	}

	@Test
	public void settingsTurnCaptureOnAndOff() throws Exception {
		turnOn();
		assertEquals("true", captureSetting());
		assertEquals(Global.sendPNStart, ShadowToast.getTextOfLatestToast());

		SettingActivity settings = openSettings();
		((RadioButton) settings.findViewById(R.id.radio2)).performClick();
		assertEquals(ListenIncomingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The stored value is checked only after stopApp has destroyed the created service, and it
		// is polled because it turns "false" asynchronously.
		stopApp();
		waitUntil(() -> "false".equals(captureSetting()));
		assertEquals(Global.sendPNClose, ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void captureNeedsWifi() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With null Wi-Fi info, the on button must show the Wi-Fi toast, leave the off button
		// checked and start no service.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		SettingActivity settings = openSettings();
		RadioButton open = (RadioButton) settings.findViewById(R.id.radio1);
		open.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请连接 wifi后再使用手机捕捉功能", ShadowToast.getTextOfLatestToast());
		assertFalse(open.isChecked());
		assertTrue(((RadioButton) settings.findViewById(R.id.radio2)).isChecked());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void ringingCallsSendTheirNumbersOverUdp() throws Exception {
		// Binds the receiving UDP port before capture is on so no packet is missed; the 5 s
		// timeout turns a missing packet into a failure instead of a hang.
		try (DatagramSocket desk = new DatagramSocket(53526, InetAddress.getByName("127.0.0.1"))) {
			desk.setSoTimeout(5000);
			turnOn();
			TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			for (String number : new String[] { "13800001111", "02012345678" }) {
				// Each pass goes off-hook, then idle, with another number, so every ring arrives
				// as a new change from idle; one packet per ring must hold "tel:" plus the number.
				shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10000");
				shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "10000");
				shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
				shadowOf(Looper.getMainLooper()).idle();
				DatagramPacket packet = new DatagramPacket(new byte[64], 64);
				desk.receive(packet);
				assertEquals("tel:" + number, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void mainStartsCaptureWhenLeftOn() throws Exception {
		// First run with the switch never set: start-up ends at the manual printer toast, and no
		// capture service is requested.
		startMain();
		idleFor(1000);
		waitUntil(() -> "请手动连接蓝牙打印机".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedService());
		stopApp();

		// Second run with "true" stored: MainActivity asks for ListenIncomingService, and the
		// created service shows the automatic start toast.
		app.getSharedPreferences("PNCapture", 0).edit().putString("open", "true").commit();
		startMain();
		idleFor(1000);
		startNextService(ListenIncomingService.class);
		waitUntil(() -> ShadowToast.showedToast(Global.sendPNAutoStart));
	}
}
