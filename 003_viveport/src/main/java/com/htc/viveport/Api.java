/*
 * Static entry points for a Viveport app. init stores the app id in the shared Identity singleton
 * and reports device compatibility. getLicense sends a license request to one of two back ends,
 * chosen by the callback type. shutdown clears that identity and the DRM adapter. Status results
 * come back through the callback interfaces declared here, with zero meaning success.
 */
package com.htc.viveport;

import android.content.Context;
import android.util.Log;

import com.htc.store.licensing.ViveportSDK_DRM_Adapter;
import com.htc.viveport.internal.Identity;
import com.htc.viveport.internal.LicenseManager;
import com.htc.viveport.internal.Service;

public class Api {
    private static final String TAG = "viveport.Api";

    private static final String VIVEPORT_API_VERSION = "1.0.5";

    public interface StatusCallback {
        /**
         * @param statusCode zero for success, positive value for a specific error.
         * @param msg        an optional string message.
         */
        void onResult(int statusCode, String msg);
    }

    public interface LicenseChecker {
        void onSuccess(long appOId, long assetOId, int type, boolean trial);

        void onFailure(int errorCode, String errorMsg);
    }

    public interface GetLicenseCallback {
        void onGetLicense(String xml, String sig);
    }

    public static void init(final Context context, final StatusCallback cb, final String appId) {
        // The app id is stored before the callback check, so a null callback still sets it.
        Identity.getInstance().setAppId(appId);
        if (cb == null) {
            return;
        }

        // Any compatibility result other than COMPATIBLE is reported as status 1.
        if (Service.Checker.checkCompatibility(context) == Service.Compatibility.COMPATIBLE) {
            cb.onResult(0, "");
        } else {
            cb.onResult(1, "");
        }
    }

    public static void getLicense(final Context context,
                                  final GetLicenseCallback cb,
                                  final String appId,
                                  final String appKey) {

        // All arguments go to LicenseManager unchanged, without the null and empty checks that the
        // LicenseChecker overload makes.
        LicenseManager.getLicense(context, cb, appId, appKey);
    }

    public static void getLicense(final Context context,
                                  final LicenseChecker callback,
                                  final String appId,
                                  final String appKey) {
        Log.d(TAG, "getLicense:" + appId + " :  : " + context);

        if (callback == null) {
            Log.w(TAG, "getLicense with null callback. ignore...");
            return;
        }

        // A null or empty id or key fails with code 60000 before the adapter is ever called.
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            Log.w(TAG, "getLicense with empty input...");
            callback.onFailure(60000, "Lost App Id or App Key");
            return;
        }

        ViveportSDK_DRM_Adapter.getLicense(context, callback, appId, appKey);
    }

    public static void shutdown(final StatusCallback cb) {
        // State is cleared before the callback check, so a null callback still shuts down; the
        // reported status is always 0.
        Identity.clearInstance();
        ViveportSDK_DRM_Adapter.shutdown();
        if (cb == null) {
            return;
        }

        cb.onResult(0, "");
    }

    public static String version() {
        return VIVEPORT_API_VERSION;
    }
}
