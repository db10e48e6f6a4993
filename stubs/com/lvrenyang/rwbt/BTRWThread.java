package com.lvrenyang.rwbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth printer link library (com.lvrenyang.rwbt), written from the app's
 * calls: it holds the one link to the printer, an RFCOMM socket on the serial port profile,
 * opened through Android's Bluetooth API.
 */
public class BTRWThread {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private static BluetoothSocket socket = null;
	private static OutputStream out = null;
	
	/**
	 * Connects to the device at address. True when the link is open.
	 */
	public static synchronized boolean Open(String address) {
		try {
			BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(SPP_UUID);
			s.connect();
			out = s.getOutputStream();
			socket = s;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static synchronized boolean IsOpened() {
		return socket != null;
	}
	
	/**
	 * Writes data to the printer. False when no link is open or the write fails.
	 */
	public static synchronized boolean Write(byte[] data) {
		if (out == null) {
			return false;
		}
		try {
			out.write(data);
			out.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static synchronized void Close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		socket = null;
		out = null;
	}
}
