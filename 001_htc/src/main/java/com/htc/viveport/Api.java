/*
 * Public SDK entry points for setup, version lookup, license checks and teardown. `init` records
 * the app id in the `Identity` singleton and optionally reports a compatibility status. The two
 * `getLicense` overloads lead either to raw license data or to a checked result. `shutdown` clears
 * the identity and destroys every cached checker.
 */
package com.htc.viveport;

import android.content.Context;
import android.util.Log;

import com.htc.store.licensing.ViveportSDK_DRM_Adapter;
import com.htc.viveport.internal.Identity;
import com.htc.viveport.internal.LicenseManager;
import com.htc.viveport.internal.Service;

public class Api {

    /**
     * Current ViveportSDK version.
     */
    private static final String VIVEPORT_API_VERSION = "1.2.8";

    /**
     * Callback for checking SDK initial status.
     */
    public interface StatusCallback {
        /**
         * @param status to indicate the SDK init status.
         * @param packageName always empty.
         */
        void onResult(int status, String packageName);
    }

    /**
     * Initialize Api with the given appId.
     * 
     * @param cb for knowing the result; 0 if compatible, otherwise 1.
     * @return 0 without a callback, otherwise 1.
     */
    public static int init(Context context, StatusCallback cb, String appId) {

        // The app id is stored even when no callback is given.
        Identity.getInstance().setAppId(appId);

        // Without a callback the compatibility check is skipped entirely.
        if (cb == null)
            return 0;

        if (Service.Checker.checkCompatibility(context) == Service.Compatibility.COMPATIBLE)
            cb.onResult(0, "");
        else
            cb.onResult(1, "");

        return 1;
    }

    /**
     * Return current ViveportSDK version.
     * 
     * @return version string.
     */
    public static String version() {
        return VIVEPORT_API_VERSION;
    }

    /**
     * Callback for getting the license data.
     */
    public static interface GetLicenseCallback {
        void onGetLicense(String jsonLicenseData, String signature);
    }

    public static void getLicense(Context context, GetLicenseCallback cb, String appId,
            String appKey) {
        // Hands the request to `LicenseManager`, which delivers raw license JSON and its signature
        // instead of a pass/fail outcome.
        LicenseManager.getLicense(context, cb, appId, appKey);
    }

    /**
     * Callback for license check results.
     */
    public static interface LicenseChecker {
        void onSuccess(long issueTime, long expirationTime, int latestVersion,
                boolean updateRequired);

        void onFailure(int denyCode, String message);
    }

    /**
     * Launch app checker with specific appId and appKey.
     * 
     * @param context for linking back to the sdk system
     * @param licenseChecker for knowing the result.
     * @param appId key used for vive developer
     * @param appKey key for app
     */
    public static void getLicense(Context context, LicenseChecker licenseChecker, String appId,
            String appKey) {
        Log.d("viveport.Api", "getLicense:" + appId + " :  : " + context);

        // A null callback has nowhere to report to, so the request is dropped with only a log
        // warning.
        if (licenseChecker == null) {
            Log.w("viveport.Api", "getLicense with null callback. ignore...");
            return;
        }

        //appId and appKey are both required
        if(appId==null || appId.isEmpty() || appKey == null || appKey.isEmpty()){
            Log.w("viveport.Api", "getLicense with empty input...");
            // The failure is reported synchronously on the calling thread, before any checker is
            // created.
            licenseChecker.onFailure(60000, "Lost App Id or App Key");
            return;
        }
        // Results arrive later through the callback, via the adapter's cache of checkers.
        ViveportSDK_DRM_Adapter.getLicense(context, licenseChecker, appId, appKey  );
    }

    /**
     * Releases the identity and all license checkers.
     * 
     * @param cb for knowing the result.
     * @return 0 without a callback, otherwise 1.
     */
    public static int shutdown(StatusCallback cb) {
        
    	// The identity is cleared before the checkers are destroyed. A new `init` is then needed
    	// to set the app id again.
    	Identity.clearInstance();
        
        ViveportSDK_DRM_Adapter.shutdown();
        
        if (cb == null)
            return 0;

        // Always reports status 0; teardown gives no failure result.
        cb.onResult(0, "");
        
        return 1;
    }
}
