/*
 * Decides whether any installed service answers Config's SDK message action, and treats a missing
 * context or package manager as not installed.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class Service {

	public enum Compatibility {
		COMPATIBLE,
		NOT_INSTALLED
	}

	public static class Checker {

		/**
		 * @return COMPATIBLE when a service for Config's action is installed.
		 */
		public static Compatibility checkCompatibility(Context context) {
			if (context == null || context.getPackageManager() == null) {
				return Compatibility.NOT_INSTALLED;
			}
			final Intent intent = new Intent(Config.getSendSdkMessageActionName());
			// The intent is implicit, so a service in any package that offers the action counts;
			// GET_META_DATA only adds metadata to the results and does not filter them.
			if (context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).isEmpty()) {
				return Compatibility.NOT_INSTALLED;
			}
			return Compatibility.COMPATIBLE;
		}
	}
}
