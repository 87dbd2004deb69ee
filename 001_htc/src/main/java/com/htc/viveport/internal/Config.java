/*
 * Holds the single intent action that is used both to find and to bind the store's SDK message
 * service.
 */
package com.htc.viveport.internal;

public class Config {

	private static final String ACTION_SEND_SDK_MESSAGE = "com.htc.viveport.action.SEND_SDK_MESSAGE";

	/**
	 * @return the intent action of the store service that takes SDK messages.
	 */
	public static String getSendSdkMessageActionName() {
		return ACTION_SEND_SDK_MESSAGE;
	}
}
