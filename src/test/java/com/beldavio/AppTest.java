/*
 * Shared Robolectric base class. startMain runs MainActivity through its whole start-up, then
 * creates the WorkService that MainActivity requested from the recorded start intent, because
 * Robolectric only records startService. waitUntil drives the main looper while real threads such
 * as the work thread progress. stopApp tears everything down after each test so the open Bluetooth
 * link and WorkService.workThread do not carry into the next test.
 */
package com.beldavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.beldavio.activity.MainActivity;
import com.beldavio.service.WorkService;
import com.lvrenyang.rwbt.BTRWThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Runs the app as Android would: what it starts is built from the Intent it sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
	private ActivityController<MainActivity> main;
	private Thread.UncaughtExceptionHandler previousHandler;

	protected MainActivity startMain() {
		return startMain(null);
	}

	/** Launches MainActivity with the WorkService that it starts. */
	protected MainActivity startMain(Intent intent) {
		// Saved so stopApp can put the default uncaught-exception handler back once the app has
		// run.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		startNextService(WorkService.class);
		return main.get();
	}

	/** Creates the service that the app asked for last. */
	protected void startNextService(Class<? extends Service> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("not started: " + type.getName());
		}
		// Added at the front so stopApp destroys the newest service first.
		services.add(0, Robolectric.buildService(type, intent).create().startCommand(0, 1));
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Idles the main looper until condition holds, while background threads run for real. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of 20 ms, about 10 s, before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	@After
	public void stopApp() throws Exception {
		if (main != null) {
			main.pause().stop().destroy();
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
			main = null;
		}
		for (ServiceController<?> controller : services) {
			controller.destroy();
		}
		services.clear();
		// The link is static, so it is closed here or the next test would start connected.
		BTRWThread.Close();
		ShadowBluetoothDevice.reset();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
