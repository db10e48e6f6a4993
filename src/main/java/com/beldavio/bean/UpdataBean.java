/*
 * Plain holder for the update reply's version name and download address; both stay null until set.
 */
package com.beldavio.bean;

/**
 * The "data" part of the update server's reply.
 */
public class UpdataBean {
	private String versionName;
	private String downUrl;
	
	public String getVersionName() {
		return versionName;
	}
	
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	
	public String getDownUrl() {
		return downUrl;
	}
	
	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}
}
