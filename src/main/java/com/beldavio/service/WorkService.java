/*
 * Holds the single WorkThread in a static field from onCreate until onDestroy quits it, so callers
 * reach it as WorkService.workThread and must handle null. Handlers register statically, and
 * notifyHandlers, run on the work thread, sends each one its own copy of a result.
 */
package com.beldavio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the printer's work thread while it runs, and hands the thread's results to every
 * registered handler.
 */
public class WorkService extends Service {
	public static WorkThread workThread = null;
	
	/**
	 * Locked on itself because the work thread walks it while screens add and remove handlers.
	 */
	private static final List<Handler> targetsHandler = new ArrayList<Handler>();
	
	public static void addHandler(Handler handler) {
		synchronized (targetsHandler) {
			// A handler added twice is kept once, so it never gets a result twice.
			if (!targetsHandler.contains(handler)) {
				targetsHandler.add(handler);
			}
		}
	}
	
	public static void delHandler(Handler handler) {
		synchronized (targetsHandler) {
			targetsHandler.remove(handler);
		}
	}
	
	static void notifyHandlers(int what, int arg1, Object obj) {
		synchronized (targetsHandler) {
			for (Handler handler : targetsHandler) {
				Message msg = handler.obtainMessage(what, arg1, 0, obj);
				handler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		workThread = new WorkThread();
		workThread.start();
	}
	
	@Override
	public void onDestroy() {
		workThread.quit();
		workThread = null;
		super.onDestroy();
	}
}
