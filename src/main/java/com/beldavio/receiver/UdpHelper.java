/*
 * Runs one background looper thread that broadcasts incoming phone numbers over UDP. The static
 * methods keep a single instance: startSendThread creates and starts it, getSendThreadHandler
 * exposes its Handler so other code can post a message with what 100331 and the number in obj, and
 * quitSendThread stops the loop and drops the instance. On the worker thread, run opens the
 * socket, builds the Handler, loops, then closes the socket. Failures, start and stop are reported
 * to an optional UI Handler as message codes.
 */
package com.beldavio.receiver;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpHelper extends Thread
{
	/**
	 * The single running instance; while it is non-null, startSendThread does nothing, so a new
	 * thread starts only after quitSendThread clears it.
	 */
	private static UdpHelper sendudp = null;
	private static Handler UIThreadHandler = null;
	
	private Handler handler = null;
	/**
	 * Volatile because run writes looper and quit is read and written from the caller's thread in
	 * quitThread.
	 */
	private volatile Looper looper = null;
	private volatile boolean quit = false;

	private DatagramSocket sendSocket = null;
	private InetAddress broadcastAddress = null;
	private int broadcastPort = 53526;
	
	
	private UdpHelper()
	{

	}
	
	//为Udp提供一个UI线程的handler以便返回线程错误信息
	public static void setUIThreadHandler(Handler handler)
	{
		UIThreadHandler = handler;
	}
	
	//开启手机来电发送线程
	public static void startSendThread()
	{
		if(sendudp == null)
		{
			sendudp = new UdpHelper();
			sendudp.start();
			
			//通知UI改变所显示的图片
			if(UIThreadHandler != null)
				UIThreadHandler.sendEmptyMessage(100333);
		}
	}
	
	/**
	 * Returns null when no thread exists or run has not yet built its Handler, so callers must
	 * check before posting.
	 */
	public static Handler getSendThreadHandler()
	{
		Handler res = null;
		if(sendudp != null)
			res = sendudp.getHandler();

		return res;
	}

	public static void quitSendThread()
	{
		if(sendudp != null)
		{
			sendudp.quitThread();
			sendudp = null;
		}
	}
	
	/**
	 * 以UDP广播方式发送文本
	 * @param message 要发送的文本
	 */
	private void send(String message)
	{
		if(message == null)
		{
			return;
		}
		int msg_length = message.length();
		byte[] messageByte = message.getBytes();
		DatagramPacket packet = new DatagramPacket(messageByte,msg_length, broadcastAddress, broadcastPort);
		try 
		{
			sendSocket.send(packet);
		} 
		catch (Exception e)
		{
			String hintInfo = "发送号码出错，请重启三餐助手";
			sendErrorMessage(hintInfo);
		}
	}
	
	public void run()
	{
		init();
		// The Handler must be created after Looper.prepare so it binds to this thread's queue,
		// which keeps socket sends off the posting thread.
		Looper.prepare();
		looper = Looper.myLooper();
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 100331 :
						// For example, obj "12345" is sent as the text "tel:12345" to the
						// broadcast address on port 53526.
						String phoneNumber = "tel:"+msg.obj;
						send(phoneNumber);
						break;
					default:
						break;
				}
				
			}
		};
		// quitThread may have run before looper was set: then the loop is not entered
		if(!quit)
			Looper.loop();
		// Reached after looper.quit ends the loop or when quit was already set; sendSocket stays
		// null if init failed.
		if(sendSocket != null)
		{
			sendSocket.close();
		}
		//通知UI改变所显示的图片
		if(UIThreadHandler != null)
			UIThreadHandler.sendEmptyMessage(100332);
	}
	private void init()
	{
		try 
		{
			sendSocket = new DatagramSocket();
			// The address can be overridden by a system property and otherwise is the limited
			// broadcast address.
			broadcastAddress = InetAddress.getByName(System.getProperty("udp.broadcast.address", "255.255.255.255"));
		} 
		catch (Exception ex)
		{
			String hintInfo = "启动来电捕获失败，请重启应用";
			sendErrorMessage(hintInfo);
		}
	}
	private Handler getHandler()
	{
		return handler;
	}

	private void quitThread()
	{
		// quit is set before checking looper so that a run which has not yet stored its looper
		// skips the loop.
		quit = true;
		if(looper != null)
			looper.quit();
	}
	
	private static void sendErrorMessage(String text)
	{
		Message msg = Message.obtain();
		msg.what = 100334;
		msg.obj = text;
		if(UIThreadHandler != null)
			UIThreadHandler.sendMessage(msg);
	}
	
}
