/*
 * Requests a licence or an install check from the service through Message and checks the reply.
 * getLicense sends app_id and app_key under one message ID. MyStatusCallback pulls message and
 * signature from the reply and hands them raw to a GetLicenseCallback; for a LicenseChecker it
 * runs verifyMessage, which checks the RSA signature and decodes the licence fields. The id and
 * key last sent are kept in static fields, and the reply callback reads those rather than its own
 * request's values. isInstall sends only app_id under a second ID and returns the raw reply to its
 * callback.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.htc.viveport.Api;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseManager {

	private static final int MSG_GET_LICENSE = 143;
	private static final int MSG_IS_INSTALL = 144;

	/**
	 * Last non-empty id and key passed to buildContent. They are shared across all getLicense
	 * calls, so a reply is verified with whichever values were stored most recently.
	 */
	private static String sAppId = "";
	private static String sAppKey = "";

	private static final String LOG_TAG = LicenseManager.class.getSimpleName();

	public static void getLicense(Context context, Api.GetLicenseCallback callback,
								  String appId, String appKey) {

		final Message message = Message.create().setId(MSG_GET_LICENSE).setContent(buildContent(appId, appKey));
		message.setStatusCallback(new MyStatusCallback(callback));
		message.enqueue(context);
	}

	public static void getLicense(Context context, Api.LicenseChecker licenseChecker,
								  String appId, String appKey) {

		final Message message = Message.create().setId(MSG_GET_LICENSE).setContent(buildContent(appId, appKey));
		message.setStatusCallback(new MyStatusCallback(licenseChecker));
		message.enqueue(context);
	}

	public static void isInstall(Context context, Api.StatusCallback callback, String appId) {
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app_id", appId);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Can not build content with app_id", e);
		}
		Message.create().setId(MSG_IS_INSTALL).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
	}

	/**
	 * Records a non-empty id and key into the statics before building the request; empty or null
	 * arguments leave earlier values in place. For example, getLicense with "" and "" after a call
	 * with "a" and "k" still verifies against "a" and "k", though the request itself carries the
	 * empty values.
	 */
	private static String buildContent(String appId, String appKey) {
		if (!TextUtils.isEmpty(appId)) {
			sAppId = appId;
		}
		if (!TextUtils.isEmpty(appKey)) {
			sAppKey = appKey;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("app_id", appId).put("app_key", appKey);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Can not build content with app_id and app_key", e);
		}
		return jsonObject.toString();
	}

	/**
	 * Only one of the two fields is set, chosen by the constructor. A null argument leaves both
	 * null, and then the reply is parsed but reported nowhere.
	 */
	private static class MyStatusCallback implements Api.StatusCallback {

		Api.GetLicenseCallback mCallback = null;
		Api.LicenseChecker mLicenseChecker = null;

		private MyStatusCallback(Api.GetLicenseCallback callback) {
			if (callback != null) {
				mCallback = callback;
			}
		}

		private MyStatusCallback(Api.LicenseChecker licenseChecker) {
			if (licenseChecker != null) {
				mLicenseChecker = licenseChecker;
			}
		}

		@Override
		public void onResult(int statusCode, String result) {
			String message = "";
			String signature = "";

			// An empty or unparsable reply leaves message and signature empty, which verifyMessage
			// reports as code 90003.
			if (!TextUtils.isEmpty(result)) {
				try {
					final JSONObject jsonObject = new JSONObject(result);
					message = jsonObject.optString("message", message);
					signature = jsonObject.optString("signature", signature);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Can not parse message or signature for result: " + result, e);
				}
			}

			if (mCallback != null) {
				mCallback.onGetLicense(message, signature);
			}

			// Runs even when only mCallback is set; verifyMessage then returns at once because the
			// checker is null.
			verifyMessage(mLicenseChecker, sAppId, sAppKey, message, signature);
		}
	}

	/**
	 * Verifies a signed licence with the app's id and key, and tells licenseChecker its four fields.
	 */
	public static void verifyMessage(Api.LicenseChecker licenseChecker, String aid, String key, String message, String signature) {
		if (licenseChecker == null) {
			return;
		}

		if (TextUtils.isEmpty(message)) {
			licenseChecker.onFailure(90003, "License message is empty");
			return;
		}

		// With no signature, the message is read as an error object and its code and message go to
		// onFailure. They fall back to 99999 and an empty string when absent or unparsable.
		if (TextUtils.isEmpty(signature)) {
			int code = 99999;
			String msg = "";
			try {
				final JSONObject jsonObject = new JSONObject(message);
				code = jsonObject.optInt("code", code);
				msg = jsonObject.optString("message", msg);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Can not parse code or message", e);
			}
			licenseChecker.onFailure(code, msg);
			return;
		}

		boolean verified = doVerifyMessage(aid, key, message, signature);
		if (!verified) {
			licenseChecker.onFailure(90001, "License verification failed");
			return;
		}


		// The licence body is the part after the first newline; with no newline, indexOf gives -1,
		// so the whole message is decoded. Fields missing from the decoded JSON stay at -1 or
		// false.
		final String encodedLicense = message.substring(message.indexOf("\n") + 1);
		final String decodedLicense = new String(Base64.decode(encodedLicense, Base64.DEFAULT));
		long issueTime = -1;
		long expirationTime = -1;
		int latestVersion = -1;
		boolean updateRequired = false;

		try {
			final JSONObject jsonObject = new JSONObject(decodedLicense);
			issueTime = jsonObject.optLong("issueTime", issueTime);
			expirationTime = jsonObject.optLong("expirationTime", expirationTime);
			latestVersion = jsonObject.optInt("latestVersion", latestVersion);
			updateRequired = jsonObject.optBoolean("updateRequired", updateRequired);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Can not parse data in license", e);
		}

		licenseChecker.onSuccess(issueTime, expirationTime, latestVersion, updateRequired);
	}

	private static boolean doVerifyMessage(String aid, String key, String message, String sig) {
		try {
			// key must be Base64 of an X.509-encoded RSA public key. The signed text is the app
			// id, a newline, then the full message, checked with SHA1withRSA against the Base64
			// signature. Any failure, including a malformed key or signature, returns false, which
			// the caller reports as 90001.
			final byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
			final KeyFactory kf = KeyFactory.getInstance("RSA");
			final PublicKey rsaPublicKey = kf.generatePublic(new X509EncodedKeySpec(keyBytes));

			String text = aid + "\n" + message;

			Signature sigInstance = Signature.getInstance("SHA1withRSA");
			sigInstance.initVerify(rsaPublicKey);
			sigInstance.update(text.getBytes());

			return sigInstance.verify(Base64.decode(sig, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(LOG_TAG, "Can not verify message", e);
			return false;
		}
	}
}
