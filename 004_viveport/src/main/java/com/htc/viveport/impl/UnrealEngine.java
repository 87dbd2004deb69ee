/*
 * Bridges status callbacks into native code: UE4StatusCallback keeps the native callback pointer
 * given at construction and passes it, with each status code and result, to its native method.
 */
package com.htc.viveport.impl;

import com.htc.viveport.Api;

public class UnrealEngine {
	/**
	 * StatusCallback implementation for Unreal Engine SDK.
	 */
	public static class UE4StatusCallback implements Api.StatusCallback {

		protected long mCppCallbackPtr;

		public native void NativeMessageCallback(long cppCallbackPtr, int statusCode, String result);

		public UE4StatusCallback(long cppCallbackPtr) {
			mCppCallbackPtr = cppCallbackPtr;
		}

		@Override
		public void onResult(int statusCode, String result) {
			NativeMessageCallback(mCppCallbackPtr, statusCode, result);
		}
	}
}
