/*
 * HandlerThread whose queued tasks run Bluetooth connects in order, one at a time.
 */
package com.beldavio.service;

import android.os.Handler;
import android.os.HandlerThread;

import com.lvrenyang.rwbt.BTRWThread;

/**
 * Looper thread that connects the Bluetooth printer off the screen's thread.
 */
public class WorkThread extends HandlerThread {
	
	public WorkThread() {
		super("WorkThread");
	}
	
	/**
	 * Connects to address. Every handler of WorkService then gets 100005 with arg1 1 (connected,
	 * obj is the address), 2 (already connected) or 0 (failed).
	 */
	public void connectBt(final String address) {
		// getLooper waits until the thread has started; each call posts one task, so two quick
		// calls open once, and the second task reports 2.
		new Handler(getLooper()).post(new Runnable() {
			@Override
			public void run() {
				int result = 2;
				if (!BTRWThread.IsOpened()) {
					result = BTRWThread.Open(address) ? 1 : 0;
				}
				WorkService.notifyHandlers(100005, result, address);
			}
		});
	}
	
	public boolean isConnected() {
		return BTRWThread.IsOpened();
	}
}
