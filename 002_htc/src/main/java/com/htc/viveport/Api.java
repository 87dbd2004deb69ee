/*
 * Static public entry points: init saves the app id in the shared Identity and reports device
 * compatibility through its callback, the getLicense overloads and isInstall forward to internal
 * managers, and shutdown clears that shared state. init and shutdown call their callback before
 * returning.
 */
package com.htc.viveport;

import android.content.Context;
import android.util.Log;

import com.htc.store.licensing.ViveportSDK_DRM_Adapter;
import com.htc.viveport.internal.Identity;
import com.htc.viveport.internal.LicenseManager;
import com.htc.viveport.internal.Service;

public class Api {
    private static final String VIVEPORT_API_VERSION = "1.2.28";

    public interface StatusCallback {
        void onResult(int statusCode, String result);
    }

    /**
     * The app id is stored even when callback is null; the return value says whether the callback
     * ran (0 none, 1 called), and the callback's code gives compatibility (0 compatible, 1 not).
     */
    public static int init(Context context, StatusCallback callback, String appId) {
        Identity.getInstance().setAppId(appId);
        if (null == callback) {
            return 0;
        }
        if(Service.Checker.checkCompatibility(context) != Service.Compatibility.COMPATIBLE){
            callback.onResult(1, "");
        }else{
            callback.onResult(0, "");
        }
        return 1;
    }

    public interface GetLicenseCallback {
        void onGetLicense(String returnValue, String exceptionCode);
    }

    public static void getLicense(Context context, GetLicenseCallback getLicenseCallback,
            String appId, String appKey) {
        LicenseManager.getLicense(context, getLicenseCallback, appId, appKey);
    }

    public interface LicenseChecker {
        void onSuccess(long duration, long startTime, int expCount, boolean isTryAndBuy);

        void onFailure(int exceptionCode, String errMsg);
    }

    /**
     * Checks happen before delegating: a null checker is only logged, and a null or empty id or
     * key is reported through onFailure with 60000.
     */
    public static void getLicense(Context context, LicenseChecker licenseChecker, String appId, String appKey) {
        Log.d("viveport.Api", "getLicense:" + appId + " :  : " + context);
        if (licenseChecker == null) {
            Log.w("viveport.Api", "getLicense with null callback. ignore...");
            return;
        }

        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            Log.w("viveport.Api", "getLicense with empty input...");
            licenseChecker.onFailure(60000, "Lost App Id or App Key");
            return;
        }
        ViveportSDK_DRM_Adapter.getLicense(context, licenseChecker, appId, appKey);
    }

    public static void isInstall(Context context, StatusCallback installChecker, String appId) {
        LicenseManager.isInstall(context, installChecker, appId);
    }

    /**
     * State is cleared before the callback runs; the return follows init's rule, 0 with no
     * callback and 1 after calling it.
     */
    public static int shutdown(StatusCallback callback) {
        Identity.clearInstance();
        ViveportSDK_DRM_Adapter.shutdown();
        if (null == callback) {
            return 0;
        }
        callback.onResult(0, "");
        return 1;
    }

    public static String version() {
        return VIVEPORT_API_VERSION;
    }

}
