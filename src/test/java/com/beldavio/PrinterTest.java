/*
 * Tests the printer path against Robolectric's Bluetooth. MainActivity connects a saved address,
 * or with none saved the first bonded printer, and stores it under "address" in the bt
 * preferences. The paired list connects a tapped row, and printText writes GBK bytes or reports
 * why it cannot. Connect results reach every registered handler.
 */
package com.beldavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.webkit.WebView;

import com.beldavio.activity.ConnectBTPairedActivity;
import com.beldavio.activity.MainActivity;
import com.beldavio.service.Global;
import com.beldavio.service.WorkService;
import com.evvodex.spreadorder.R;
import com.lvrenyang.rwbt.BTRWThread;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

public class PrinterTest extends AppTest {
	private static final String PRINTER = "00:11:22:33:44:55";
	/**
	 * A bonded device with a non-printer name, which auto-connect must pass over.
	 */
	private static final String PHONE = "66:77:88:99:AA:BB";

	private BluetoothDevice bond(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void setBonded(BluetoothDevice... devices) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	/** The one socket that Robolectric's Bluetooth gives to every device. */
	private BluetoothSocket socket() throws Exception {
		// Any address and UUID would do; the device exists here only to reach the socket.
		return bond(PRINTER, "MPT-II").createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private String savedAddress() {
		// The default "test" keeps an unset address from ever equalling PRINTER.
		return app.getSharedPreferences("bt", 0).getString("address", "test");
	}

	private MainActivity.WebAppInterface connectedBridge() throws Exception {
		// With a saved address, start-up connects it directly; the success toast shows the link is
		// open before the bridge is used.
		app.getSharedPreferences("bt", 0).edit().putString("address", PRINTER).commit();
		MainActivity activity = startMain();
		// Moves the main looper's clock 1 s ahead so start-up work posted on it can run.
		idleFor(1000);
		waitUntil(() -> Global.toast_success.equals(ShadowToast.getTextOfLatestToast()));
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		return (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("resorder");
	}

	@Test
	public void autoConnectsSavedAddressElseFirstMptPrinter() throws Exception {
		connectedBridge();
		assertTrue(BTRWThread.IsOpened());
		stopApp();

		// With nothing saved and two devices bonded, only the printer-named one must be connected
		// and saved.
		app.getSharedPreferences("bt", 0).edit().clear().commit();
		setBonded(bond(PHONE, "Phone"), bond(PRINTER, "MPT-II"));
		startMain();
		idleFor(1000);
		waitUntil(() -> PRINTER.equals(savedAddress()));
	}

	@Test
	public void autoConnectWithNothingToConnectOrNoAdapterAsksForManualConnect() throws Exception {
		// With only a non-printer device bonded, start-up asks for a manual connect; with
		// Bluetooth unsupported it shows a different toast.
		setBonded(bond(PHONE, "Phone"));
		startMain();
		idleFor(1000);
		waitUntil(() -> "请手动连接蓝牙打印机".equals(ShadowToast.getTextOfLatestToast()));
		stopApp();

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		startMain();
		idleFor(1000);
		waitUntil(() -> "手机没有蓝牙模块".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pairedListConnectsTappedPrinter() throws Exception {
		setBonded(bond(PRINTER, "MPT-II"));
		MainActivity main = startMain();
		// Built with an Intent from MainActivity, as the app starts it; WorkService is already up,
		// so the tap finds a work thread.
		ConnectBTPairedActivity list = Robolectric.buildActivity(ConnectBTPairedActivity.class,
				new Intent(main, ConnectBTPairedActivity.class)).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.listViewSettingConnect);
		View item = listView.getAdapter().getView(0, null, listView);
		assertEquals("MPT-II", ((TextView) item.findViewById(R.id.tvListItemPrinterName)).getText().toString());
		assertEquals(PRINTER, ((TextView) item.findViewById(R.id.tvListItemPrinterMac)).getText().toString());

		// The list closes at once; the later connect result saves the address and shows the
		// success toast.
		listView.performItemClick(item, 0, 0);
		waitUntil(() -> PRINTER.equals(savedAddress()));
		assertEquals(Global.toast_success, ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
	}

	@Test
	public void printTextSendsGbkBytesOrTellsWhyNot() throws Exception {
		MainActivity.WebAppInterface bridge = connectedBridge();
		InputStream printer = shadowOf(socket()).getOutputStreamSink();
		// The expected bytes are the GBK encoding of the text plus "\n", so printText must add the
		// newline.
		bridge.printText("牛肉面 x1");
		byte[] expected = "牛肉面 x1\n".getBytes("GBK");
		waitUntil(() -> printer.available() >= expected.length);
		byte[] received = new byte[expected.length];
		printer.read(received);
		assertArrayEquals(expected, received);

		// An emoji has no GBK form, so the print is refused with a toast and the link stays open.
		bridge.printText("\uD83D\uDE00");
		waitUntil(() -> "打印内容含有打印机无法识别的字符".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(BTRWThread.IsOpened());

		// Closing the sink makes the next write fail, which closes the link and shows the
		// disconnected toast; a print after that only reports that no printer is connected.
		printer.close();
		bridge.printText("牛肉面 x2");
		waitUntil(() -> "蓝牙打印机的连接已断开，请重新连接".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(BTRWThread.IsOpened());

		bridge.printText("牛肉面 x3");
		waitUntil(() -> Global.toast_notconnect.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void connectResultsReachEveryHandler() throws Exception {
		List<Message> first = new ArrayList<Message>();
		List<Message> second = new ArrayList<Message>();
		Handler one = recorder(first);
		Handler two = recorder(second);
		startMain();
		// Registered after startMain so both handlers see all three connects below.
		WorkService.addHandler(one);
		WorkService.addHandler(two);
		try {
			// The first connect opens the link (arg1 1) and the second finds it open (2); the
			// third, after Close, must report failure (0).
			WorkService.workThread.connectBt(PRINTER);
			WorkService.workThread.connectBt(PRINTER);
			waitUntil(() -> second.size() == 2);
			BTRWThread.Close();
			WorkService.workThread.connectBt(PRINTER);
			waitUntil(() -> second.size() == 3);
		} finally {
			WorkService.delHandler(one);
			WorkService.delHandler(two);
		}
		for (List<Message> got : Arrays.asList(first, second)) {
			assertEquals(3, got.size());
			assertEquals(100005, got.get(0).what);
			assertEquals(PRINTER, got.get(0).obj);
			assertEquals(Arrays.asList(1, 2, 0), Arrays.asList(got.get(0).arg1, got.get(1).arg1, got.get(2).arg1));
		}
	}

	/**
	 * Copies each message, because the system recycles a Message once handleMessage returns.
	 */
	private static Handler recorder(List<Message> into) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				into.add(copy);
			}
		};
	}
}
