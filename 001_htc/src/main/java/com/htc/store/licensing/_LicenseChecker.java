/*
 * Asks one store package's service whether the app is licensed, and reports the answer through a
 * LicenseCheckerCallback. checkAccess resolves the service and then either sends at once or binds
 * and leaves the callback pending until onServiceConnected. sendCheck runs the Channel call on one
 * worker thread, and handleReply turns the reply's status into deny, applicationError or a
 * LicenseManager signature check. The last reply is cached under this object's lock for the
 * synchronized getters.
 */
package com.htc.store.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.htc.viveport.Api;
import com.htc.viveport.internal.Channel;
import com.htc.viveport.internal.Config;
import com.htc.viveport.internal.LicenseManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the licence with the store service of one package, over Channel and off the main thread.
 */
class _LicenseChecker implements ServiceConnection {

	private static final String TAG = "_LicenseChecker";
	private static final int MSG_CHECK_LICENSE = 141;
	private static final int DENY_NO_SERVICE = -4;
	private static final int DENY_CALL_FAILED = -2;
	/**
	 * Reported when the store answered 0 but LicenseManager rejected the message and signature.
	 */
	private static final int ERROR_NOT_VERIFIED = 5;

	private final Context mContext;
	private final String mPackage;
	private final String mAppId;
	private final String mAppKey;
	private final String mClass;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	private Channel mChannel;
	private boolean mBound = false;
	/**
	 * Holds the callback of a check that is waiting for the connection; sendCheck clears it, so
	 * each pending check is sent once.
	 */
	private LicenseCheckerCallback mCallback;

	/**
	 * These caches are written on the worker thread and read through the synchronized getters, so
	 * every access holds this object's lock.
	 */
	private String mRawMessage = "";
	private String mSignedData = "";
	private String mSignature = "";
	private boolean mVerified = false;

	_LicenseChecker(Context context, String pkg, String appId, String appKey, String cls) {
		mContext = context;
		mPackage = pkg;
		mAppId = appId;
		mAppKey = appKey;
		mClass = cls;
	}

	synchronized void checkAccess(LicenseCheckerCallback callback) {
		final Intent intent = new Intent(Config.getSendSdkMessageActionName());
		// With no class given, any service in the package that matches the action qualifies;
		// otherwise only the named component is looked up.
		if (TextUtils.isEmpty(mClass)) {
			intent.setPackage(mPackage);
		} else {
			intent.setComponent(new ComponentName(mPackage, mClass));
		}
		final List<ResolveInfo> infos = mContext.getPackageManager().queryIntentServices(intent, 0);
		// Without a matching service the callback is denied at once, on the caller's thread, and
		// is never stored.
		if (infos == null || infos.isEmpty() || infos.get(0).serviceInfo == null) {
			Log.d(TAG, "no service in " + mPackage);
			callback.deny(DENY_NO_SERVICE);
			return;
		}
		mCallback = callback;
		if (mChannel != null) {
			sendCheck();
			return;
		}
		// While an earlier bind is still connecting, nothing more happens here; the stored
		// callback is sent when that connection arrives.
		if (!mBound) {
			intent.setComponent(new ComponentName(mPackage, infos.get(0).serviceInfo.name));
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!mBound) {
				mCallback = null;
				callback.deny(DENY_CALL_FAILED);
			}
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "onServiceConnected:" + name);
		mChannel = Channel.Stub.asInterface(service);
		if (mCallback != null) {
			sendCheck();
		}
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		mChannel = null;
	}

	private void sendCheck() {
		// Channel and callback are copied while the lock is held, because every caller is
		// synchronized and the worker runs after the lock is released, when the fields may have
		// changed.
		final Channel channel = mChannel;
		final LicenseCheckerCallback callback = mCallback;
		mCallback = null;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String reply;
				try {
					// Any exception from building the request or from the call, such as a
					// RemoteException, becomes deny(-2) on the worker thread.
					reply = channel.send(MSG_CHECK_LICENSE,
							new JSONObject().put("app_id", mAppId).put("app_key", mAppKey).toString());
				} catch (Exception e) {
					Log.e(TAG, "license check failed", e);
					callback.deny(DENY_CALL_FAILED);
					return;
				}
				handleReply(callback, reply);
			}
		});
	}

	private void handleReply(final LicenseCheckerCallback callback, String reply) {
		int statusCode;
		String message;
		String signature;
		try {
			final JSONObject object = new JSONObject(reply);
			// A non-zero outer statusCode wins; only an outer 0 lets the code inside result
			// decide, so outer 0 with inner -1 gives deny(-1).
			statusCode = object.optInt("statusCode");
			// The result field holds JSON as a string and is parsed a second time; if it is
			// missing or is not a JSON object, the parse throws and the check is denied with -2.
			final JSONObject result = new JSONObject(object.optString("result"));
			if (statusCode == 0) {
				statusCode = result.optInt("statusCode");
			}
			message = result.optString("message");
			signature = result.optString("signature");
		} catch (JSONException e) {
			Log.e(TAG, "can not parse reply: " + reply, e);
			callback.deny(DENY_CALL_FAILED);
			return;
		}
		// The cache is replaced before any callback runs, so a callback can read this reply
		// through the getters; mVerified stays false until verification succeeds.
		synchronized (this) {
			mRawMessage = reply;
			mSignedData = message;
			mSignature = signature;
			mVerified = false;
		}
		// Negative codes pass through as deny codes and positive ones as application errors; only
		// zero reaches signature verification.
		if (statusCode < 0) {
			callback.deny(statusCode);
		} else if (statusCode > 0) {
			callback.applicationError(statusCode);
		} else {
			LicenseManager.verifyMessage(new Api.LicenseChecker() {
				@Override
				public void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired) {
					final ResponseData data = new ResponseData();
					data.issueTime = issueTime;
					data.expirationTime = expirationTime;
					data.latestVersion = latestVersion;
					data.updateRequired = updateRequired;
					synchronized (_LicenseChecker.this) {
						mVerified = true;
					}
					LicenseChecker.handleCallbackAllow(callback, data);
				}

				@Override
				public void onFailure(int denyCode, String msg) {
					callback.applicationError(ERROR_NOT_VERIFIED);
				}
			}, mAppId, mAppKey, message, signature);
		}
	}

	synchronized boolean getVerifyMessage() {
		return mVerified;
	}

	synchronized String getRawMessage() {
		return mRawMessage;
	}

	synchronized String getSignedData() {
		return mSignedData;
	}

	synchronized String getSignature() {
		return mSignature;
	}

	synchronized void clearCache() {
		mRawMessage = "";
		mSignedData = "";
		mSignature = "";
		mVerified = false;
	}

	synchronized void onDestroy() {
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
		}
		mChannel = null;
		mExecutor.shutdown();
	}
}
