/*
 * Android service that, while it is alive, forwards the number of each ringing call to the UDP
 * send thread. onCreate starts the UdpHelper thread and registers a call-state listener with
 * TelephonyManager, and onDestroy quits the thread and unregisters the listener. On
 * CALL_STATE_RINGING, the listener fetches the thread's Handler and posts message 100331 with the
 * incoming number, and other states do nothing. A registration failure is reported to an optional
 * static UI Handler.
 */
package com.beldavio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.beldavio.receiver.UdpHelper;

public class ListenIncomingService extends Service
{
	/**
	 * Static so it can be set before the service exists; messages are dropped while it is null.
	 */
	private static Handler UIThreadHandler = null;
	
	//电话管理
	private TelephonyManager manager = null;
	//监听电话状态
	private MyPhoneStateListener listenPhoneState = null;
	
	public static void setUIThreadHandler(Handler handler)
	{
		UIThreadHandler = handler;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported, so the service can only be started.
		return null;
	}
	@Override  
	public void onCreate()
	{  
		//开启一个线程用来发送手机号码
		UdpHelper.startSendThread();
		//注册监听来电状态
		this.registerPhoneStateListener();
        super.onCreate();  
    }
	
	@Override  
    public int onStartCommand(Intent intent, int flags, int startId)
	{  
        return super.onStartCommand(intent, START_STICKY, startId);  
    }  
	  
    @Override  
    public void onDestroy()
    {  
    	//退出发送手机号码线程
    	UdpHelper.quitSendThread();
    	//取消注册电话状态监听
    	this.unregisterPhoneStateListener();
        super.onDestroy();  
    }  
    
    private void sentMsg(int flag)
	{
		Message msg = Message.obtain();
		msg.what = flag;
		if(UIThreadHandler != null)
			UIThreadHandler.sendMessage(msg);
	}
    
    private void registerPhoneStateListener()
    {
    	try
    	{
    		//获得TelephonyManager服务
    		this.manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        	//监听电话状态
    		this.listenPhoneState = new MyPhoneStateListener();
    		// Only call-state changes are requested, so onCallStateChanged is the only callback
    		// that fires.
    		this.manager.listen(listenPhoneState, PhoneStateListener.LISTEN_CALL_STATE);
    	}
    	catch(Exception e)
    	{
    		Message msg = Message.obtain();
    		msg.what = 100336;
    		msg.obj = "注册监听电话状态失败,请重启应用";
    		if(UIThreadHandler != null)
    			UIThreadHandler.sendMessage(msg);
    	}
    }
    
    private void unregisterPhoneStateListener()
    {
    	// Either field can still be null if registration threw before assigning it, and in that
    	// case unregistering is skipped.
    	if(this.manager != null)
    	{
    		if(this.listenPhoneState != null)
    		{
    			this.manager.listen(listenPhoneState, PhoneStateListener.LISTEN_NONE);
    		}
    	}
    }
    
   
    /**
     * 监听手机来电状态
     */
    class MyPhoneStateListener extends PhoneStateListener
	{
    	@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
    		switch(state)
    		{
	    		case TelephonyManager.CALL_STATE_IDLE: //空闲表示挂机
				{
	    			break;
	    		}
	    		case TelephonyManager.CALL_STATE_OFFHOOK: //摘机
				{
					break;
				}
				case TelephonyManager.CALL_STATE_RINGING: //来电
				{
					// The Handler is looked up on every ring and not cached, because it is null
					// until the send thread's run builds it and it changes whenever a new thread
					// is started.
					Handler sendBroadcastThreadHandler = UdpHelper.getSendThreadHandler();
					Message msg = Message.obtain();
					msg.what = 100331;
			    	msg.obj = incomingNumber;
			    	if(sendBroadcastThreadHandler != null)
			    		sendBroadcastThreadHandler.sendMessage(msg);
				}
				default:
					break;
    		}
    		super.onCallStateChanged(state, incomingNumber);
		}
	}
}
