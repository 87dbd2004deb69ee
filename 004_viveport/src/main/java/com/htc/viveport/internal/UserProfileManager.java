/*
 * Fetches the user's id, name or avatar URL synchronously. Each getter enqueues a Message with no
 * body and blocks on a one-count latch for at most three seconds while a worker thread runs the
 * callback. The callback keeps the reply's message field only when both the transport status and
 * the reply's own statusCode are 0. Otherwise, and on timeout or parse error, the getter returns
 * the empty default.
 */
package com.htc.viveport.internal;

import android.content.Context;

import com.htc.viveport.Api;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {
	private static final int MSG_GET_USERID = 300000;
	private static final int MSG_GET_USERNAME = 300001;
	private static final int MSG_GET_USERAVATAR_URL = 300002;
	
	private static String mID = null;
	private static String mName = null;
	private static String mAvatar = null;

	private static class UserProfileCallback implements Api.StatusCallback {
		private int mStatusCode = -1;
		private String mResult = "";
		CountDownLatch mCountDownLatch;

		UserProfileCallback(CountDownLatch cdl) {
			mCountDownLatch = cdl;
		}

		/**
		 * result is itself a JSON object here; a missing statusCode or message throws, is printed,
		 * and leaves mResult empty. The latch is counted down in every case, so the waiting getter
		 * wakes at once.
		 */
		@Override
		public void onResult(int statusCode, String result) {
			mStatusCode = statusCode;
			if (mStatusCode == 0) {
				try {
					final JSONObject object = new JSONObject(result);
					final int retcode = object.getInt("statusCode");
					if (retcode == 0) {
						mResult = object.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mCountDownLatch.countDown();
		}

		int getStatusCode() {
			return mStatusCode;
		}

		String getResult() {
			return mResult;
		}
	}

	public static String getUserID(Context context) {
		final CountDownLatch signal = new CountDownLatch(1);
		final UserProfileCallback userProfileCallback = new UserProfileCallback(signal);

		Message.create().setId(MSG_GET_USERID).setStatusCallback(userProfileCallback).enqueue(context);

		try {
			// Returns after three seconds even with no reply; the getter then reads whatever
			// result is stored.
			signal.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag so callers can see it; the getter still returns the
			// current result.
			Thread.currentThread().interrupt();
		}
		
		return userProfileCallback.getResult();
	}

	public static String getUserName(Context context) {
		final CountDownLatch signal = new CountDownLatch(1);
		final UserProfileCallback userProfileCallback = new UserProfileCallback(signal);
		Message.create().setId(MSG_GET_USERNAME).setStatusCallback(userProfileCallback).enqueue(context);

		try {
			signal.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		return userProfileCallback.getResult();
	}

	public static String getUserAvatar(Context context) {
		final CountDownLatch signal = new CountDownLatch(1);
		final UserProfileCallback userProfileCallback = new UserProfileCallback(signal);

		Message.create().setId(MSG_GET_USERAVATAR_URL).setStatusCallback(userProfileCallback).enqueue(context);

		try {
			signal.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		return userProfileCallback.getResult();
	}
}
