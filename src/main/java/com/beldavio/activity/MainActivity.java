/*
 * Hosts a WebView that loads the configured index page and gives its JavaScript a bridge named
 * "resorder" for printing to a Bluetooth printer, showing toasts and playing a looping alert
 * sound. onCreate wires it all together. The UI handler turns load-state and Bluetooth messages
 * into toasts and visibility changes. PrintThread owns printHandler and runs Bluetooth
 * auto-connect and printing off the UI thread. A delayed runnable triggers the auto-connect and,
 * if enabled, starts ListenIncomingService. LoadTimeoutTask marks a page as failed after 30
 * seconds, NetChangeReceiver tracks connectivity, and onDestroy undoes the services, receiver and
 * locks.
 */
package com.beldavio.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lvrenyang.rwbt.BTRWThread;
import com.evvodex.spreadorder.R;
import com.beldavio.receiver.UdpHelper;
import com.beldavio.service.BlueToothPrint;
import com.beldavio.service.Global;
import com.beldavio.service.ListenIncomingService;
import com.beldavio.service.WorkService;
import com.beldavio.utils.Log;

import java.util.Set;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseAactivity {

	private WebView webView;

	private Button flushButton;

	private ProgressBar pBar;

	private RelativeLayout webLayout;

	private Handler handler;

	/**
	 * The one pending load-timeout task. LOAD_ING cancels it before starting a new one, so only
	 * the latest page start can time out.
	 */
	private LoadTimeoutTask currentTask;

	private static final String netAction = "android.net.conn.CONNECTIVITY_CHANGE";

	private static final String netDisconnectHint = "请连接网络，\"三餐助手\"正常工作需要网络";

	/**
	 * Message codes shared by both handlers. BTCONNECT and PRINTCONTENT go only to printHandler;
	 * the rest go to the UI handler.
	 */
	static final int LOAD_ING = 99;
	static final int LOAD_COMPLETE = 100;
	static final int LOAD_ERROR = 101;
	static final int LOAD_REWORK = 102;
	static final int BTCONNECT = 103;
	static final int BTCONNECTSUCCESS = 104;
	static final int BTCONNECTFAIL = 105;
	static final int NOTBTFUNCTION = 106;
	static final int PRINTCONTENT = 108;
	static final int NOTCONNECTBTPRINT = 109;

	/**
	 * Set by NetChangeReceiver. While false, in-app navigation is refused with a toast and the
	 * WebView prefers its cache.
	 */
	private boolean haveNet = true;

	private SoundPool soundPool;

	/**
	 * Stream id from SoundPool.play. stopSound skips while it is zero.
	 */
	private int streamId;

	private int soundId;

	/**
	 * Time of the last back-press warning. A second press within 2000 ms of it finishes the
	 * activity.
	 */
	private long exitTime;

	/**
	 * True once the current page has failed, through a load error or a timeout. While true the web
	 * layout stays hidden and back press skips WebView history. Only onReceivedTitle clears it.
	 */
	private boolean error;

	/**
	 * Patterns from resources. When a finished page's lowercased URL fully matches one, WebView
	 * history is cleared, so back cannot return past that page.
	 */
	private String[] clearHisUrls;
	/**
	 * Pending upload callback from the page. It is held until onActivityResult hands it the chosen
	 * Uri or null.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Request code for the file chooser; onActivityResult acts only on this code.
	 */
	public final static int FILECHOOSER_RESULTCODE = 5173;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, since it needs only resources.
		clearHisUrls = getResources().getStringArray(R.array.clear_history);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		setWebView();

		// setWebView has already started loading, and the WebView callbacks post to handler, so
		// handler must exist before any of them is delivered.
		registerHandler();

		CookieSyncManager.createInstance(this);

		// Registers the UI handler with WorkService; onDestroy removes the same instance with
		// delHandler.
		WorkService.addHandler(handler);

		// BlueToothPrint receives the UI handler; the print thread calls its parseText.
		btPrint = new BlueToothPrint(handler);

		// Process-wide crash handler. It closes the Bluetooth connection, shows a toast, waits 2 s
		// and then kills the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				new Thread() {
					@Override
					public void run() {
						// A Toast needs a Looper on the calling thread, so this short-lived thread
						// prepares one and loops.
						Looper.prepare();
						BTRWThread.Close();
						Toast.makeText(getApplicationContext(), "很抱歉，程序出现异常，即将退出。请稍后重新打开应用", Toast.LENGTH_LONG).show();
						Looper.loop();
					}
				}.start();
				// Blocks the crashing thread for 2 s so the toast can appear before the process is
				// killed.
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(2);
			}
		});

		// Starts WorkService only when its worker thread does not exist yet.
		if (WorkService.workThread == null) {
			Intent intent = new Intent(MainActivity.this, WorkService.class);
			startService(intent);
		}

		// Started before the delayed runnable, so printHandler is normally set by the time the 1 s
		// delay ends. The null check covers the case where it is not.
		printThread = new PrintThread();
		printThread.start();
		// Runs on the main looper after 1000 ms. It first asks the print thread to auto-connect.
		// It then starts the incoming listener only when the trimmed "open" value in "PNCapture"
		// is "true" and Wi-Fi is connected. Example: a stored " true " passes, while a missing key
		// yields "false".
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (printHandler != null) {
					printHandler.sendEmptyMessage(BTCONNECT);
				}
				SharedPreferences sharedata = getSharedPreferences("PNCapture", 0);
				String vsString = sharedata.getString("open", "false");

				String status = vsString.trim();
				if (status.equals("true")) {
					if (isConnectWifi()) {
						startUDPBroadcast();
					}
				}
			}
		}, 1000);

		receiver = new NetChangeReceiver();
		registerNetChangeReceiver();

		// Both locks are released in onDestroy. The Wi-Fi lock is acquired only when Wi-Fi is
		// connected, either now or when NetChangeReceiver later sees connectivity return.
		acquireWakeLock();
		acquireWifiLock();
	}

	/**
	 * Background looper thread that creates and owns printHandler, so Bluetooth connecting and
	 * text parsing never block the UI thread. onDestroy quits its looper.
	 */
	class PrintThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			printHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case BTCONNECT:
						autoConnectBT();
						break;

					case PRINTCONTENT:
						// Each printed string gets a trailing newline. When the printer is not
						// connected, the UI handler shows the not-connected toast instead.
						if (WorkService.workThread.isConnected()) {
							btPrint.parseText(msg.getData().getString("print") + "\n");
						} else {
							handler.sendEmptyMessage(NOTCONNECTBTPRINT);
						}
						break;
					}
				}
			};
			Looper.loop();
		}
	}

	@Override
	protected void finalize() {
		BTRWThread.Close();
	}

	/**
	 * Assigned on the print thread once it runs. It stays null until then, which is why onCreate
	 * and onDestroy check it.
	 */
	private Handler printHandler = null;

	private BlueToothPrint btPrint = null;

	/**
	 * Starts true, so the first arg1 0 result shows the manual-connect prompt and flips it. Every
	 * later failure shows Global.toast_fail.
	 */
	private boolean isAutoConnetedFail = true;

	/**
	 * Runs on the print thread. The target is the saved "bt"/"address" if one exists. Otherwise it
	 * is the first bonded device whose name contains "MPT". Once a connect is requested, msg.what
	 * becomes 66666, which the UI handler has no case for, so no toast appears. If no connect is
	 * requested, BTCONNECTFAIL prompts for a manual connection.
	 */
	private void autoConnectBT() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			handler.sendEmptyMessage(NOTBTFUNCTION);
			return;
		}
		Message msg = Message.obtain();
		msg.what = BTCONNECTFAIL;
		SharedPreferences sp = getSharedPreferences("bt", 0);
		// "test" marks that no address is saved; the arg1 1 branch of the 100005 case overwrites
		// it.
		String address = sp.getString("address", "test");
		address = address.trim();
		if (!address.equals("test")) {
			if (WorkService.workThread != null) {
				WorkService.workThread.connectBt(address);
				// connection requested, result arrives from the work thread
				msg.what = 66666;
			}
		} else {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String devicename = device.getName();
					if (devicename.contains("MPT")) {
						if (WorkService.workThread != null) {
							WorkService.workThread
									.connectBt(device.getAddress());
							msg.what = 66666;
						}
						break;
					}
				}
			}
		}
		handler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// A cancelled pick or missing data still delivers null, so the page's upload callback
		// always completes. Clearing the field afterwards makes it fire only once.
		if (requestCode == MainActivity.FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri uri = result == null || resultCode != RESULT_OK ? null
					: result.getData();
			mUploadMessage.onReceiveValue(uri);
			mUploadMessage = null;

		}
	}

	private void registerHandler() {
		// Runs on the main thread. Returning false for unknown codes, such as 66666, leaves the
		// message unhandled by this callback.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_COMPLETE:
					// A page that finishes after an error keeps the layout hidden until a valid
					// title clears error.
					if (!error) {
						webLayout.setVisibility(View.VISIBLE);
					}
					break;
				case LOAD_ERROR:
					error = true;
					webLayout.setVisibility(View.GONE);
					break;
				case LOAD_ING:
					// cancel(true) interrupts the old task's sleep, so Android calls its
					// onCancelled instead of onPostExecute, and only the new task can time the
					// page out.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
					}
					currentTask = new LoadTimeoutTask();
					currentTask.execute();
					break;
				case BTCONNECTSUCCESS:
					Toast.makeText(MainActivity.this,
							"已自动连接蓝牙打印机",
							Toast.LENGTH_LONG).show();
					break;

				case BTCONNECTFAIL:
					Toast.makeText(MainActivity.this,
							"请手动连接蓝牙打印机",
							Toast.LENGTH_LONG).show();
					break;
				case NOTBTFUNCTION:
					Toast.makeText(MainActivity.this, "手机没有蓝牙模块",
							Toast.LENGTH_LONG).show();
					break;
				case NOTCONNECTBTPRINT:
					Toast.makeText(MainActivity.this, Global.toast_notconnect,
							Toast.LENGTH_LONG).show();
					break;

				// bluetooth connection result, arg1 is the outcome
				case 100005:
					// arg1 0 means failure. arg1 1 means success with the device address in obj;
					// it is saved so the next autoConnectBT connects directly. arg1 2 means
					// success without saving.
					switch (msg.arg1) {
					case 0:
						if (!isAutoConnetedFail) {
							Toast.makeText(MainActivity.this, Global.toast_fail,
									Toast.LENGTH_LONG).show();
						} else {
							isAutoConnetedFail = false;
							Toast.makeText(MainActivity.this,
									"请手动连接蓝牙打印机", Toast.LENGTH_LONG)
									.show();
						}
						break;
					case 1:
						String message = (String) msg.obj;
						SharedPreferences sharedata = MainActivity.this
								.getSharedPreferences("bt", 0);
						sharedata.edit().putString("address", message).commit();
						Toast.makeText(MainActivity.this, Global.toast_success,
								Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(MainActivity.this, Global.toast_success,
								Toast.LENGTH_LONG).show();
						break;
					}
					break;
				case 100330:
					Bundle data = msg.getData();
					String errorTip = data.getString("err");
					Toast.makeText(MainActivity.this, errorTip,
							Toast.LENGTH_LONG).show();
					break;

				case 100332:
					Toast.makeText(MainActivity.this, Global.sendPNClose,
							Toast.LENGTH_LONG).show();
					break;
				case 100333:
					Toast.makeText(MainActivity.this, Global.sendPNAutoStart,
							Toast.LENGTH_LONG).show();
					break;
				case 100334:
					// Shows the order text from obj only when Wi-Fi is connected; otherwise it
					// asks the user to connect Wi-Fi.
					if (!isConnectWifi()) {
						Toast.makeText(MainActivity.this,
								"请连接 wifi后再使用手机捕捉功能", Toast.LENGTH_LONG).show();
					} else {
						String order = (String) msg.obj;
						Toast.makeText(MainActivity.this, order,
								Toast.LENGTH_LONG).show();
					}
					break;

				// bluetooth printer disconnected
				case 200200:
					// Only arg1 0 shows the disconnect toast; other values are consumed silently.
					if (msg.arg1 == 0) {
						Toast.makeText(MainActivity.this,
								"蓝牙打印机的连接已断开，请重新连接",
								Toast.LENGTH_LONG).show();
					}
					break;
				default:
					return false;
				}

				return true;
			}
		});
	}

	private void initView() {
		setContentView(R.layout.activity_main);
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		webView = (WebView) findViewById(R.id.webView1);
		webLayout = (RelativeLayout) findViewById(R.id.web_layout);
		flushButton = (Button) findViewById(R.id.flush_btn);
		flushButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.reload();
			}
		});
		Button settingButton = (Button) findViewById(R.id.settingbutton);
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this,
						SettingActivity.class);
				startActivity(intent);
			}
		});
		// Pool of one stream on the system stream. The sound is loaded once here, used by
		// playSound and stopSound, and released in onDestroy.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
		soundId = soundPool.load(this, R.raw.incomingorder, 1);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView() {

		webView.setFadingEdgeLength(0);
		WebSettings wbs = webView.getSettings();
		wbs.setJavaScriptEnabled(true);
		wbs.setJavaScriptCanOpenWindowsAutomatically(true);
		wbs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		wbs.setAppCacheEnabled(true);
		wbs.setAllowFileAccess(true);
		wbs.setDomStorageEnabled(true);
		wbs.setGeolocationEnabled(true);

		// Appends a fixed token to the default user agent, so every request from this WebView
		// carries it.
		String agent = wbs.getUserAgentString() + " /0xiaoAppBT";
		wbs.setUserAgentString(agent);
		wbs.setSupportZoom(false);
		wbs.setBuiltInZoomControls(true);
		wbs.setDefaultTextEncodingName("UTF-8");
		webView.setVerticalFadingEdgeEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHapticFeedbackEnabled(false);
		// Exposes WebAppInterface to page JavaScript as "resorder"; only its @JavascriptInterface
		// methods are callable.
		webView.addJavascriptInterface(new WebAppInterface(this), "resorder");
		// Returning true consumes long presses, so the WebView's default long-press handling never
		// runs.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.loadUrl((String) getResources().getText(R.string.url_index));

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.d("title " + title);
				// Any non-null title other than the not-found title clears error, so a later
				// LOAD_COMPLETE can show the layout again.
				if (title != null && !title.equals("找不到网页")) {
					error = false;
				}
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				pBar.setProgress(newProgress);
				if (newProgress == 100) {
					pBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, null, null);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				openFileChooser(uploadMsg, acceptType, null);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType(acceptType == null ? "*/*" : acceptType);
				MainActivity.this.startActivityForResult(
						Intent.createChooser(i, "File Browser"),
						FILECHOOSER_RESULTCODE);
			}
			
			public ValueCallback<Uri> getValueCallback(){
				return mUploadMessage;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// Called for every resource request, off the UI thread, so the toast is posted
				// with runOnUiThread. Returning null lets the WebView load the request normally.
				if (!haveNet) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, netDisconnectHint, Toast.LENGTH_LONG)
									.show();
						}
					});
				}
				return null;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("pagestarted url:" + url);
				super.onPageStarted(view, url, favicon);
				Message msg = new Message();
				msg.what = LOAD_ING;
				handler.sendMessage(msg);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("override  url:" + url);
				// tel: links open the dialer and the other listed schemes and .apk links use
				// ACTION_VIEW; a missing handler is only logged. All other URLs load in this
				// WebView unless offline. Returning true means the WebView never navigates on its
				// own.
				if (url.startsWith("tel:") || url.startsWith("geo:")
						|| url.startsWith("mailto:") || url.startsWith("market:")
						|| url.endsWith(".apk")) {
					try {
						Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						Log.e("Error dialing " + url + ": " + ex.toString());
					}
				} else {
					if (!haveNet) {
						Toast.makeText(MainActivity.this, netDisconnectHint, Toast.LENGTH_LONG)
								.show();
					} else {
						view.loadUrl(url);
					}
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				CookieSyncManager.getInstance().sync();
				Log.d("page finish url:" + url);
				super.onPageFinished(view, url);
				Message msg = new Message();
				msg.what = LOAD_COMPLETE;
				handler.sendMessage(msg);
				// String.matches needs the whole lowercased URL to match the pattern, not a
				// substring.
				if (clearHisUrls != null) {
					for (String clearurl : clearHisUrls) {
						Log.d("url match " + clearurl + " result:"
								+ url.toLowerCase().matches(clearurl));
						if (url.toLowerCase().matches(clearurl)) {
							webView.clearHistory();
							break;
						}
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d("receive error url:" + failingUrl);
				// Set here directly so error is already true before the LOAD_ERROR message is
				// processed.
				error = true;
				Message msg = Message.obtain();
				msg.what = LOAD_ERROR;
				handler.sendMessage(msg);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With a healthy page, back walks WebView history first. At the start of history, or when
		// the page is in error, two presses within 2 s are needed to finish. Example: presses at 0
		// and 1500 ms exit. Presses at 0 and 2500 ms only repeat the toast and reset the timer.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!error) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					if (System.currentTimeMillis() - exitTime > 2000) {
						Toast.makeText(getApplicationContext(),
								"再按一次退出程序", Toast.LENGTH_SHORT).show();
						exitTime = System.currentTimeMillis();
					} else {
						finish();
						flag = super.onKeyDown(keyCode, event);
					}
				}
			} else {
				if (System.currentTimeMillis() - exitTime > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					flag = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// The WebView is detached and destroyed first. handler is nulled only after delHandler, so
		// the same registered instance is removed.
		webLayout.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
		if (printHandler != null) {
			printHandler.getLooper().quit();
		}
		soundPool.release();
		WorkService.delHandler(handler);
		handler = null;
		Intent intent = new Intent(MainActivity.this, WorkService.class);
		stopService(intent);
		closeUDPBroadcast();
		unregisterNetChangeReceiver();
		releaseWakeLock();
		releaseWifiLock();
		super.onDestroy();
	}

	/**
	 * JavaScript bridge. Its methods run on a WebView background thread, so printing is handed to
	 * printHandler as a message with the text under "print".
	 */
	public class WebAppInterface {
		Context mContext;

		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void printText(String str) {
			Message msg = Message.obtain();
			Bundle printContent = new Bundle();
			printContent.putString("print", str);
			msg.setData(printContent);
			msg.what = PRINTCONTENT;
			printHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void setBT() {
			Intent intent = new Intent(MainActivity.this,
					ConnectBTPairedActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void playSound() {
			if (soundId != 0) {
				// A loop count of -1 repeats the sound until stopSound; it plays at full volume on
				// both channels and at normal rate.
				streamId = soundPool.play(soundId, 1.0f, 1.0f, 0, -1, 1.0f);
			}
		}

		@JavascriptInterface
		public void stopSound() {
			if (streamId != 0) {
				soundPool.stop(streamId);
			}
		}
	}

	private PrintThread printThread = null;

	/**
	 * Hands the UI handler to UdpHelper and ListenIncomingService; it runs before both starting
	 * and stopping that service.
	 */
	private void setHandlerToOthter() {
		UdpHelper.setUIThreadHandler(handler);
		ListenIncomingService.setUIThreadHandler(handler);
	}

	private void startUDPBroadcast() {
		setHandlerToOthter();
		Intent intent = new Intent(MainActivity.this,
				ListenIncomingService.class);
		startService(intent);
	}

	private void closeUDPBroadcast() {
		setHandlerToOthter();
		Intent intent = new Intent(MainActivity.this,
				ListenIncomingService.class);
		stopService(intent);
	}

	private boolean isConnectWifi() {
		ConnectivityManager ConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = ConnMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Returns false when the device reports no Wi-Fi NetworkInfo.
		if (mWiFiNetworkInfo != null) {
			return mWiFiNetworkInfo.isConnected();
		}
		return false;
	}

	/**
	 * Watchdog that sleeps 30 s in the background. Then, on the UI thread, a page still below 100%
	 * progress is treated as failed: the progress bar and web layout are hidden and error is set.
	 */
	private class LoadTimeoutTask extends AsyncTask<String, String, String> {

		private long taskId;

		public LoadTimeoutTask() {
			// Creation time in milliseconds, used only to tell tasks apart in logs.
			this.taskId = System.currentTimeMillis();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Log.d("taskId: " + taskId + " is running ");
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
				Log.d("taskId: " + taskId + " is interrupte");
			}
			return "success";
		}

		@Override
		protected void onCancelled(String result) {
			Log.d("cancel async taskId : " + taskId);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("enter on post execute taskId " + taskId);
			if (webView.getProgress() < 100) {
				Log.d("timeout taskId " + taskId);
				pBar.setVisibility(View.GONE);
				error = true;
				webLayout.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}

	}

	private PowerManager.WakeLock wakeLock = null;

	private NetChangeReceiver receiver = null;

	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getCanonicalName());
			if (wakeLock != null) {
				// Not reference-counted, so the single release in releaseWakeLock frees it however
				// many times acquire ran.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private WifiManager.WifiLock wifiLock = null;

	private void acquireWifiLock() {
		// The lock object is created once. NetChangeReceiver calls this again whenever
		// connectivity returns, and the isHeld check prevents acquiring it twice.
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(getClass().getCanonicalName()
					+ "wifiLock");
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
			}
		}
		if (isConnectWifi()) {
			if (wifiLock != null && !wifiLock.isHeld()) {
				wifiLock.acquire();
			}
		}
	}

	private void releaseWifiLock() {
		// Released and nulled only when held; a lock that was created but never acquired stays
		// assigned.
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	private class NetChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isConnChange = intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION);
			try {
				if (isConnChange) {
					WebSettings wbs = webView.getSettings();
					// EXTRA_NO_CONNECTIVITY true means no network, so the WebView switches to
					// cache-first loading. Any exception in this block is swallowed.
					if (!intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
						wbs.setCacheMode(WebSettings.LOAD_DEFAULT);
						haveNet = true;
						acquireWifiLock();
					} else {
						wbs.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
						haveNet = false;
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Registered in onCreate and unregistered with the same receiver in onDestroy.
	 */
	private void registerNetChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
	}

	private void unregisterNetChangeReceiver() {
		unregisterReceiver(receiver);
	}

}
