/*
 * Lets the user switch ListenIncomingService on or off with two radio buttons. Turning it on
 * requires Wi-Fi; the activity's Handler is then handed to UdpHelper and ListenIncomingService and
 * the service is started. Turning it off also hands over the handler and stops the service. The
 * "open" flag in the "PNCapture" preferences decides which button is checked at startup, and the
 * handler rewrites that flag, shows a toast and closes the screen when it receives the matching
 * message codes.
 */
package com.beldavio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.Toast;

import com.evvodex.spreadorder.R;
import com.beldavio.receiver.UdpHelper;
import com.beldavio.service.Global;
import com.beldavio.service.ListenIncomingService;

public class SettingActivity extends Activity{
	
	/**
	 * Created by initHanlder in onCreate, so it is bound to the main thread; setHandlerToOthter
	 * passes this same instance on, so any message sent to it from there is handled in
	 * handleMessage on the main thread.
	 */
	private Handler handler = null;
	private RadioButton openRadio = null;
	private RadioButton closeRadio = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		
		// Must run before the listeners are attached, because both the Wi-Fi failure path and
		// setHandlerToOthter use handler.
		initHanlder();
		
		openRadio = (RadioButton) findViewById(R.id.radio1);
		
		closeRadio = (RadioButton)findViewById(R.id.radio2);
		
		openRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setChecked(isChecked);
				// Only a change to checked acts; an uncheck event falls through with no effect.
				if(isChecked){
					if(isConnectWifi()){
						// The handler is handed over before startService, so it is already in
						// place when the service starts.
						SettingActivity.this.setHandlerToOthter();
						Intent intent = new Intent(SettingActivity.this,ListenIncomingService.class);
						SettingActivity.this.startService(intent);
					}else{
						Toast.makeText(SettingActivity.this, "请连接 wifi后再使用手机捕捉功能", Toast.LENGTH_LONG).show();
						// reset the radio buttons back to "closed"
						SettingActivity.this.handler.sendEmptyMessage(100335);
					}
				}
			}
		});
		
		closeRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setChecked(isChecked);
				if(isChecked){
					// Stopping needs no Wi-Fi check, and stopService on a service that is not
					// running has no effect.
					SettingActivity.this.setHandlerToOthter();
					Intent intent = new Intent(SettingActivity.this,ListenIncomingService.class);
					SettingActivity.this.stopService(intent);
				}
			}
		});
		// The listeners are attached above, so if this setChecked changes a button's state it runs
		// that listener, starting the service (after the Wi-Fi check) when the saved value is
		// "true" or stopping it otherwise. Any other value after trimming, including a missing
		// key, selects the close button.
		SharedPreferences preferences = SettingActivity.this.getSharedPreferences("PNCapture", Activity.MODE_PRIVATE);
		String result = preferences.getString("open", "false");
		if(result.trim().equals("true")){
			openRadio.setChecked(true);
		}else{
			closeRadio.setChecked(true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The screen closes whenever it leaves the foreground, so each visit rebuilds it from the
		// saved flag.
		finish();
	}

	private void initHanlder(){
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 100333 and 100332 save the open flag as "true" or "false" with a synchronous
				// commit, so the next onCreate restores the matching button, then show the Global
				// message and close.
				case 100333:
					SharedPreferences sharePerferences = SettingActivity.this.getSharedPreferences("PNCapture", MODE_PRIVATE);
					Editor sharedata = sharePerferences.edit();
					sharedata.putString("open", "true");
					sharedata.commit();
					Toast.makeText(SettingActivity.this, Global.sendPNStart, Toast.LENGTH_LONG).show();
					SettingActivity.this.finish();
					break;
				case 100332:
					SharedPreferences sharePerferences5 = SettingActivity.this.getSharedPreferences("PNCapture", MODE_PRIVATE);
					Editor sharedata5 = sharePerferences5.edit();
					sharedata5.putString("open", "false");
					sharedata5.commit();
					Toast.makeText(SettingActivity.this, Global.sendPNClose, Toast.LENGTH_LONG).show();
					SettingActivity.this.finish();
					break;
				// Sent from the Wi-Fi failure path above; checking closeRadio also fires its
				// listener, which stops the service, and nothing is saved.
				case 100335:
					openRadio.setChecked(false);
					closeRadio.setChecked(true);
					break;
				// 100334 and 100336 expect msg.obj to be a String, which is shown before closing;
				// any other object type would throw ClassCastException.
				case 100334:
					Toast.makeText(SettingActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
					SettingActivity.this.finish();
					break;
				case 100336:
					Toast.makeText(SettingActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
					SettingActivity.this.finish();
					break;

				default:
					break;
				}
			}	
		};
		
	}
	
	/**
	 * Called on every on or off choice, so the current activity's handler is the one passed on
	 * each time.
	 */
	private void setHandlerToOthter(){
		UdpHelper.setUIThreadHandler(handler);
    	ListenIncomingService.setUIThreadHandler(handler);
	}
	
	/**
	 * True only when NetworkInfo reports Wi-Fi as connected. A device with no Wi-Fi info gives
	 * false.
	 */
	private boolean isConnectWifi(){
		boolean isConnect = false;
		ConnectivityManager conmanag = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = conmanag.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mWiFiNetworkInfo != null){
			isConnect =  mWiFiNetworkInfo.isConnected(); 
		}
		return isConnect;
	}
}
