/*
 * Bridges the public `Api.LicenseChecker` callback to the internal `LicenseChecker`. Checkers are
 * cached per app id, app key and context, so repeated calls reuse one instance. `getLicense` can
 * aim a check at a specific package and component named in the launching Activity's intent.
 * Otherwise it queries the default packages. Checker outcomes are translated into
 * `onSuccess`/`onFailure` calls with numeric codes.
 */
package com.htc.store.licensing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.htc.viveport.Api;

import java.util.HashMap;
import java.util.Map;

public class ViveportSDK_DRM_Adapter {
    /**
     * Keys are app id, app key and hex identity hash of the context, concatenated. Entries live
     * until `shutdown`. Access is guarded by the class-level `synchronized` methods.
     */
    final static Map<String, LicenseChecker> mCheckers = new HashMap<String, LicenseChecker>();
    private final static String TAG = ViveportSDK_DRM_Adapter.class.getSimpleName();
    private final static String EXTRA_KEY_PACKAGE   ="package";
    private final static String EXTRA_KEY_COMPONENT ="component";

    public static synchronized void shutdown() {
  
        for (Map.Entry<String, LicenseChecker> entry : mCheckers.entrySet()) {
        	 LicenseChecker value = entry.getValue();
        	value.onDestroy();
        }
        mCheckers.clear();
    }
    
    public static synchronized void getLicense(Context context,
            Api.LicenseChecker licenseChecker, String mAppID, String mAppKey) {
    
    	String mPkgName="";
    	String mCls="";

    	Activity act = getActivity(context);
    	// Both extras must be present. If either one reads back empty, the check below still falls
    	// back to the default-package checker.
    	if(act!= null && act.getIntent().hasExtra(EXTRA_KEY_PACKAGE) && act.getIntent().hasExtra(EXTRA_KEY_COMPONENT)  ){
    		mPkgName = act.getIntent().getStringExtra(EXTRA_KEY_PACKAGE);
    		mCls = act.getIntent().getStringExtra(EXTRA_KEY_COMPONENT);
    		Log.i(TAG, "get intent extra pkgName:"+mPkgName+", serviceName:"+mCls);
    		
    	}
    	
        
        // The Activity's base context is used both for the checker and for the cache key, so
        // wrappers around the same Activity map to one entry.
        context = act==null?context:act.getBaseContext();
        
        LicenseChecker checker;

        
		//use hashcode string as identify.
        String strContex = Integer.toHexString(System.identityHashCode(context));
        checker = mCheckers.get(mAppID + mAppKey + strContex);
        if (checker == null) {        	
            Log.i(TAG, "new LicenseChecker(" + strContex + "," + mAppID + ")");

            // This targeting is decided only when the entry is first created. A later call with
            // the same key reuses the cached checker whatever extras it carries.
            if(!TextUtils.isEmpty(mPkgName) && !TextUtils.isEmpty(mCls)){
            	checker = new LicenseChecker(context, mAppID, mAppKey, mPkgName, mCls);
            }else	           
            	checker = new LicenseChecker(context, mAppID, mAppKey);

            mCheckers.put(mAppID + mAppKey + strContex, checker);
        }
        
        checker.checkAccess(new LicenseCheckerCallbackAdapter(licenseChecker));
    }
    
    //get activity from context
    private static Activity getActivity(Context cxt) {
        // Unwraps `ContextWrapper` layers recursively until an Activity is found. It returns null
        // for a null context or for a non-wrapper, non-Activity context.
        if (cxt == null) {
            return null;
        }
        if (cxt instanceof Activity) {
            return (Activity) cxt;
        } else if (cxt instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) cxt).getBaseContext());
        }
        return null;
    }
    
    /**
     * Converts checker results into `Api.LicenseChecker` calls. Success fields come from
     * `ResponseData`, and fixed placeholder values are used when no data is available.
     */
    static class LicenseCheckerCallbackAdapter implements LicenseCheckerCallbackExtented {
        Api.LicenseChecker mChecker;

        public LicenseCheckerCallbackAdapter(Api.LicenseChecker licenseChecker) {
            mChecker = licenseChecker;
        }

        public void allow() {
            Log.e(TAG, "LicenseCheckerCallbackAdapter.allow()");
            // 9999 is passed as `latestVersion` here. `allow(null)` uses 8888 instead, which tells
            // the two paths apart.
            mChecker.onSuccess(0L, 0L, 9999, false);
        }

        public void allow(ResponseData data) {
            if (data == null) {
                Log.e(TAG, "LicenseCheckerCallbackAdapter.allow(null)");
                mChecker.onSuccess(0L, 0L, 8888, false);
            } else {
                mChecker.onSuccess(data.issueTime, data.expirationTime, data.latestVersion, data.updateRequired);
            }
        }

        // maps checker deny codes to Api failure codes
        public void deny(int errorCode) {
            // Codes not listed here, such as 0, produce no callback at all. Both -3 and
            // `applicationError` 6 map to 20001.
            switch (errorCode) {
            case -4:
                mChecker.onFailure(20002, "service not available");
                break;
            case -1:
                mChecker.onFailure(43200, "no permission, not owner");
                break;
            case -6:
                mChecker.onFailure(43201, "policy violated, exceed maximum allowed devices");
                break;
            case -5:
                mChecker.onFailure(43203, "license expired");
                break;
            case -3:
            	mChecker.onFailure(20001, "Functions are not supported: NOT_SIGN_IN");
        		break;
            case -2:
            	mChecker.onFailure(50004, "Cannot connect server");
				break;				
            }
        }

        // maps checker application error codes to Api failure codes
        public void applicationError(int errorCode) {
            // Only 307, 5 and 6 are reported. Any other error code leaves the caller without a
            // result.
            switch (errorCode) {
            case 307:
                mChecker.onFailure(43202, "no permission, app not exists.");
                break;
            case 5:
                mChecker.onFailure(90001, "license verification fail");
                break;
            case 6:
            	mChecker.onFailure(20001, "Functions are not supported: APP_MISSING_PERMISSION");
                break;
            }
        }
    }
}
