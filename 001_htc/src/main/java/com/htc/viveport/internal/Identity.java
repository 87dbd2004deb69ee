/*
 * A lazily created process-wide singleton holding two strings that start empty; clearInstance
 * discards it, so the next getInstance returns a fresh object with empty values, as ApiTest checks
 * with assertNotSame.
 */
package com.htc.viveport.internal;

/**
 * The process-wide app identity: the app id set by Api.init and the app key set by
 * IAPManager.isReady. Api.shutdown clears it.
 */
public class Identity {

	private static Identity sInstance = null;

	private String mAppId = "";
	private String mAppKey = "";

	public static synchronized Identity getInstance() {
		if (sInstance == null) {
			sInstance = new Identity();
		}
		return sInstance;
	}

	public static synchronized void clearInstance() {
		sInstance = null;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	public String getAppKey() {
		return mAppKey;
	}
}
