/*
 * Encodes text to GBK and writes the bytes to the open Bluetooth link in one call, reporting
 * problems to the constructor's handler instead of throwing.
 */
package com.beldavio.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lvrenyang.rwbt.BTRWThread;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Sends receipt text to the connected printer, which takes GBK.
 */
public class BlueToothPrint {
	private Handler handler;
	
	public BlueToothPrint(Handler handler) {
		this.handler = handler;
	}
	
	public void parseText(String text) {
		ByteBuffer buffer;
		try {
			// A fresh encoder reports unencodable characters rather than substituting them, so one
			// emoji aborts the whole print and nothing is written.
			buffer = Charset.forName("GBK").newEncoder().encode(CharBuffer.wrap(text));
		} catch (CharacterCodingException e) {
			Message msg = handler.obtainMessage(100330);
			Bundle data = new Bundle();
			data.putString("err", "打印内容含有打印机无法识别的字符");
			msg.setData(data);
			handler.sendMessage(msg);
			return;
		}
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		// A failed write closes the link, so later prints find it not opened, then sends 200200
		// with arg1 0.
		if (!BTRWThread.Write(bytes)) {
			BTRWThread.Close();
			handler.obtainMessage(200200, 0, 0).sendToTarget();
		}
	}
}
