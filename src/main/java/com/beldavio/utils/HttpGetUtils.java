/*
 * Network helpers: a check for an active connection, and a blocking GET that never throws and
 * turns every failure into an empty string. Android refuses network calls on the main thread, so
 * getRequest must run elsewhere.
 */
package com.beldavio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetUtils {
	
	/**
	 * True when the phone has an active network.
	 */
	public static boolean isOpenNetwork(Context context){
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}
	
	/**
	 * GET of url. Gives the body as UTF-8 text, or "" when the request fails.
	 */
	public static String getRequest(String url){
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// A slow connect or read gives up after 5 s and lands in the catch.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Any final status other than 200 returns at once without reading the body.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				return "";
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Copies 1 KB at a time to end of stream, so the whole body is held in memory.
			while((len = in.read(buffer)) != -1){
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("request failed: " + url + " " + e);
			return "";
		}
	}
}
