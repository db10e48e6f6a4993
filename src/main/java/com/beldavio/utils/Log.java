/*
 * Thin wrappers sending debug and error lines to android.util.Log under one fixed tag.
 */
package com.beldavio.utils;

/**
 * The app's log, written under one tag.
 */
public class Log {
	private static final String TAG = "spreadorder";
	
	public static void d(String msg){
		android.util.Log.d(TAG, msg);
	}
	
	public static void e(String msg){
		android.util.Log.e(TAG, msg);
	}
}
