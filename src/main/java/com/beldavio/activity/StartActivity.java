/*
 * Splash screen that shows the app version, turns Bluetooth on when a device address has been
 * saved, and asks a server for update info when a network is up. The check runs as a chain: a 10
 * ms delayed post builds the runnable and handler, checkNetWork calls softUpdate, a one-shot Timer
 * starts a thread after a second, and that thread fetches the reply, parses it into bean and posts
 * a message back. The handler then compares versions on the main thread and either opens
 * MainActivity or offers a download dialog. The flush button repeats the network check.
 */
package com.beldavio.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvodex.spreadorder.R;
import com.beldavio.bean.UpdataBean;
import com.beldavio.utils.HttpGetUtils;
import com.beldavio.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class StartActivity extends BaseAactivity {
	/**
	 * Run on a background thread started by softUpdate; it writes bean and message, which
	 * handleMessage then reads on the main thread.
	 */
	private Runnable updateRunnable;
	private Handler updateHandler;
	
	/**
	 * Holds only the Timer from the most recent softUpdate call.
	 */
	private Timer timer;
	private Message message;
	/**
	 * Filled from the "data" field of the update reply; it keeps its last value if a later parse
	 * fails, and stays null if no parse has succeeded.
	 */
	private UpdataBean bean;
	
	private Button btn;
	private RelativeLayout relativeLayout;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_start);
		
		this.initView();
		this.showVersion();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// registerRunable has to come before checkNetWork, because softUpdate starts
				// updateRunnable and that runnable posts to updateHandler; the handler is created
				// here on the main thread, so its messages are handled there.
				StartActivity.this.registerRunable();
				StartActivity.this.openNeededHard();
				StartActivity.this.checkNetWork();
				
			}
		}, 10);
	}
	
	private void openNeededHard(){
		SharedPreferences preferences = this.getSharedPreferences("bt", MODE_PRIVATE);
		String result = preferences.getString("address", "test");
		// Only an address other than the default "test" counts as a saved device; enable() is
		// requested only when an adapter exists and is off.
		if(!result.trim().equals("test")){
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter!=null) {
				if(!mBluetoothAdapter.isEnabled()){
					mBluetoothAdapter.enable();
				}
			}
			
		}
	}
	
	private void initView(){
		relativeLayout = (RelativeLayout) findViewById(R.id.start_rel);
		
		btn = (Button)findViewById(R.id.flush_btn);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				StartActivity.this.checkNetWork();
			}
		});
	}
	
	private void showVersion(){
		try {
			String version = this.getVersionName();
			TextView versionName = (TextView) findViewById(R.id.textView2);
			versionName.setText("版本V"+version);
		} catch (Exception e) {
			Log.e("获取版本名称失败");
		}
	}
	
	private boolean checkNetWork(){
		boolean result = false;
		// Without a network the layout is hidden and no request is made; the flush button can run
		// this again later.
		if(!HttpGetUtils.isOpenNetwork(this)){
			Log.d("no network");
			relativeLayout.setVisibility(View.GONE);
		}else{
			Log.d("has network");
			relativeLayout.setVisibility(View.VISIBLE);
			this.softUpdate();
			result = true;
		}
		return result;
	}
	
	private void registerRunable(){
		updateRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Runs off the main thread. A JSON or mapping failure is only printed, so a
				// message with what=1 is still sent for any non-empty reply.
				String result = HttpGetUtils.getRequest(StartActivity.this.getResources().getString(R.string.url_updata));
				Log.d("update url: "+StartActivity.this.getResources().getString(R.string.url_updata)+" result:" + result);
				try {
					JSONObject object = new JSONObject(result);
					ObjectMapper objectMapper = new ObjectMapper();
					bean = objectMapper.readValue(object.getString("data"), UpdataBean.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				message = new Message();
				// 1: update info received, 2: empty response
				if(result.equals("")){
					message.what = 2;
				}else{
					message.what = 1;
				}
				updateHandler.sendMessage(message);
			}
		};
		
		updateHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Log.d(" handler receiver message:"+msg);
				switch (msg.what) {
				case 1:
					try {
						// The versions are compared part by part, a missing part counting as 0, so
						// "1.3" is newer than "1.2.3". A non-numeric part throws, and the catch
						// below opens MainActivity.
						String[] versionParts = StartActivity.this.getVersionName().split("\\.");
						// With no bean the local parts are reused, so the numbers come out equal
						// and MainActivity opens.
						String[] serverParts = bean != null ? bean.getVersionName().split("\\.") : versionParts;
						int versionNum = 0;
						int serverNum = 0;
						// The loop stops at the first unequal part: local "2.0" against server
						// "2.0.1" gives 2=2, then 0=0, then 0 against 1, so versionNum 0 <
						// serverNum 1 and the dialog is shown; equal versions run to the end and
						// open MainActivity.
						for (int i = 0; versionNum == serverNum && i < Math.max(versionParts.length, serverParts.length); i++) {
							versionNum = i < versionParts.length ? Integer.parseInt(versionParts[i]) : 0;
							serverNum = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
						}
						if(bean==null|| versionNum >= serverNum){
							Log.d("get bean empty");
							StartActivity.this.startMainActivity();
						}else{
							new AlertDialog.Builder(StartActivity.this).setTitle("提示信息").setMessage("检测到新版本,是否立即更新？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Opening the download link finishes this activity without
									// starting MainActivity.
									Uri uri = Uri.parse(bean.getDownUrl());
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									StartActivity.this.startActivity(intent);
									StartActivity.this.finish();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加返回按钮
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									StartActivity.this.startMainActivity();
								}
							}).setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.cancel();
									// Dismissing the dialog without a button, for example with
									// Back, also opens MainActivity.
									Intent mainIntent = new Intent(StartActivity.this,
											MainActivity.class);
									StartActivity.this.startActivity(mainIntent);
									StartActivity.this.finish();
								}
							}).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						StartActivity.this.startMainActivity();
					}
					break;
				case 2:
					// An empty reply hides the layout and leaves the splash screen open instead of
					// moving on.
					relativeLayout.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void startMainActivity(){
		Intent mainIntent = new Intent(StartActivity.this, MainActivity.class);
		StartActivity.this.startActivity(mainIntent);
		StartActivity.this.finish();
	}
	
	private void softUpdate(){
		final Timer current = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				current.cancel();
				Thread thread = new Thread(updateRunnable);
				thread.start();
			}
		};
		// Each call makes a new Timer, which starts the request on a fresh thread after 1000 ms and
		// then ends its own thread.
		timer = current;
		timer.schedule(task, 1000); 
	}
	
	/**
	 * Reads versionName from this app's own package; if the manifest sets none it is null, the
	 * split in handleMessage throws, and the catch there opens MainActivity.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}
	
}
