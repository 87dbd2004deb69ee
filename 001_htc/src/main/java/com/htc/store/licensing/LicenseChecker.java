/*
 * Verifies an app's license by asking one or more license services at once and merging their
 * answers into a single callback. Each construction fixes the list of per-service
 * `_LicenseChecker` instances. `checkAccess` gives every checker the same aggregating callback.
 * The getters merge the per-checker results in list order.
 */
package com.htc.store.licensing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LicenseChecker {

	/**
	 * Builds one `_LicenseChecker` for each entry of `PACKAGES`, all with a null class name, so a
	 * check queries every listed package.
	 */
	public LicenseChecker(Context context, String appId, String appKey) {
		for(String pkg : PACKAGES){
			Log.d(TAG, "add package name:"+pkg);
			mCheckers.add(new _LicenseChecker(context, pkg,  appId, appKey, null));
		}
	}

	/**
	 * Targets only the given package and class. `mCheckers` is already an empty list from its
	 * initializer, so the `clear()` only makes sure this single checker is the whole list.
	 */
	public LicenseChecker(Context context, String appId, String appKey, String pkg, String cls) {
		mCheckers.clear();
		mCheckers.add(new _LicenseChecker(context, pkg,  appId, appKey, cls));
	}


	synchronized public void onDestroy() {
		Log.d(TAG, "onDestroy");
		for(_LicenseChecker checker : mCheckers){
			checker.onDestroy();
		}
	}
	
	/**
	 * A new aggregating callback is made for every call, so two overlapping checks never share
	 * collected codes or delivery state.
	 */
	synchronized public void checkAccess(LicenseCheckerCallback callback) {
		NewCheckerCallback cb = new NewCheckerCallback(callback);
		for(_LicenseChecker checker : mCheckers){
			checker.checkAccess(cb);
		}
		
	}
	
	public void clearCache() {
		Log.d(TAG, "clearCache");
		for(_LicenseChecker checker : mCheckers){
			checker.clearCache();
		}
		
	}
	
	/**
	 * ORs the answers of all checkers. Once one returns true, the short-circuit skips the calls on
	 * the remaining checkers.
	 */
	public boolean getVerifyMessage() {
		boolean bRes = false;
		
		for(_LicenseChecker checker : mCheckers){
			bRes = bRes || checker.getVerifyMessage();
		}
		
		return bRes;
	}
	
	/**
	 * Returns the first non-empty raw message in list order, or "" when every checker has none.
	 * `getSignedData` and `getSignature` follow the same rule.
	 */
	public String getRawMessage() {
		for(_LicenseChecker checker : mCheckers){
			if(!TextUtils.isEmpty(checker.getRawMessage()))
				return checker.getRawMessage();
		}
		return "";
	}
	
	public String getSignedData() {
		for(_LicenseChecker checker : mCheckers){
			if(!TextUtils.isEmpty(checker.getSignedData()))
				return checker.getSignedData();
		}
		return "";
	}
	
	public String getSignature() {
		for(_LicenseChecker checker : mCheckers){
			if(!TextUtils.isEmpty(checker.getSignature()))
				return checker.getSignature();
		}
		return "";
	}

	/**
	 * A null `data` is replaced by an empty `ResponseData` for extended callbacks. Plain callbacks
	 * get the no-argument `allow()` and never see the data.
	 */
	static void handleCallbackAllow(LicenseCheckerCallback cb, ResponseData data) {
		if (cb instanceof LicenseCheckerCallbackExtented) {
			((LicenseCheckerCallbackExtented)cb).allow(data == null ? new ResponseData():data);
		} else {
			cb.allow();
        }
	}
	
	/**
	 * Merges the outcomes from all checkers into exactly one call on `mCallback`. The first
	 * `allow` or `applicationError` is delivered at once. A denial is delivered only after every
	 * checker has denied. Clearing `mCallback` makes all later reports no-ops.
	 */
	private class NewCheckerCallback implements LicenseCheckerCallbackExtented {
		List<Integer> codes  = new ArrayList<Integer>();
		
		int mDenyCode = 0;
		LicenseCheckerCallback mCallback;
		
		public NewCheckerCallback(LicenseCheckerCallback callback) {
			mCallback = callback;
		}
		

		public synchronized void deny(int errorCode) {
			if (mCallback == null) return; // result already delivered
			Log.d(TAG, "deny denyCode = "+errorCode);
			
			codes.add(errorCode);
			// Until each checker has denied, an `allow` arriving later can still win.
			if(codes.size() < mCheckers.size()){
				//wait for the other check callback
				return;
			}
			
			
			// Indexed by the negated deny code, so every code must lie between 0 and -6. The
			// smallest value wins, and code 0 maps to 999 so any real code replaces the starting
			// 0.
			int[]nPriority = {999, 3, 0, 4, 5, 2, 1};
			int targetDenyCode = 0;
			
			for(int errcode : codes){
				Log.d(TAG, "error code:"+errcode+", priority:"+nPriority[-errcode]+", previous priority:"+nPriority[-targetDenyCode]);
				// Keeps the current code only when its priority is strictly smaller, so ties go to
				// the later code. For codes -4 and -2: 0 becomes -4 (999 vs 5), then -4 becomes -2
				// (5 vs 0).
				targetDenyCode = (nPriority[-targetDenyCode] < nPriority[-errcode])?targetDenyCode:errcode;
				
			}
			
			Log.d(TAG, "Final result..... Deny code = "+targetDenyCode);
			mCallback.deny(targetDenyCode);
			mCallback = null;			
		}

		public synchronized void allow(ResponseData data) {
			if (mCallback == null) return; // result already delivered
			Log.d(TAG, "allow "+mDenyCode);
			handleCallbackAllow(mCallback, data);
			mCallback = null;
		}

		public synchronized void allow() {
			Log.e(TAG, "BothCheckerCallback.allow(): should not happen! pass an empty ResponseData.");
			allow(new ResponseData());
		}

		public synchronized void applicationError(int errorCode) {
			if (mCallback == null) return; // result already delivered
			Log.d(TAG, "applicationError "+mDenyCode+" & "+errorCode);
			mCallback.applicationError(errorCode);
			mCallback = null;
		}
		
	}

	/**
	 * Built for exactly two checkers. The first denial is stored, and the second one decides the
	 * result.
	 */
	private class BothCheckerCallback implements LicenseCheckerCallbackExtented {
		int mDenyCode = 0;
		LicenseCheckerCallback mCallback;
		
		public BothCheckerCallback(LicenseCheckerCallback callback) {
			mCallback = callback;
		}

		public synchronized void deny(int errorCode) {
			if (mCallback == null) return; // result already delivered
			Log.d(TAG, "deny denyCode="+errorCode);
			if (mDenyCode == 0)
				mDenyCode = errorCode;
			else {
				int[]nPriority = {999, 3, 0, 4, 5, 2, 1};
				// Here a tie keeps the stored code. For a first denial of -1 and a second of -6,
				// priority 1 < 3 gives -6.
				int outDenyCode = (nPriority[-errorCode] < nPriority[-mDenyCode])?errorCode:mDenyCode;
				Log.d(TAG, "Deny: "+mDenyCode+" & "+errorCode+" =>"+outDenyCode);
				mCallback.deny(outDenyCode);
				mCallback = null;
			}
		}

		public synchronized void allow(ResponseData data) {
			if (mCallback == null) return; // result already delivered
			Log.d(TAG, "allow "+mDenyCode);
			handleCallbackAllow(mCallback, data);
			mCallback = null;
		}

		public synchronized void allow() {
			Log.e(TAG, "BothCheckerCallback.allow(): should not happen! pass an empty ResponseData.");
			allow(new ResponseData());
		}

		public synchronized void applicationError(int errorCode) {
			if (mCallback == null) return; // result already delivered
			Log.d(TAG, "applicationError "+mDenyCode+" & "+errorCode);
			mCallback.applicationError(errorCode);
			mCallback = null;
		}
		
	}

	
	private static final String TAG = "LicenseChecker";
	private List<_LicenseChecker> mCheckers = new ArrayList<_LicenseChecker>();
	private static final String [] PACKAGES = new String[]{"com.htc.vpc", "com.htc.vpc.odm", "com.htc.mobilevr.launcher" };
}
