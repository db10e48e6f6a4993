/*
 * Fixed Chinese texts for toasts about printer connect results and about incoming-call capture
 * being turned on, off or on automatically.
 */
package com.beldavio.service;

/**
 * Texts that the printer and the incoming-call capture show.
 */
public class Global {
	public static final String toast_success = "蓝牙打印机连接成功";
	public static final String toast_fail = "蓝牙打印机连接失败";
	public static final String toast_notconnect = "蓝牙打印机未连接，请先连接打印机";
	public static final String sendPNStart = "来电捕捉已开启";
	public static final String sendPNClose = "来电捕捉已关闭";
	public static final String sendPNAutoStart = "来电捕捉已自动开启";
}
