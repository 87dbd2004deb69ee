/*
 * Covers Api's entry points against StandInStore: init status before and after install, the
 * version string, a null app id, shutdown clearing Identity's app id, and the store's refusal
 * through both licence callbacks. Licence records whichever callback fires and opens its latch, so
 * a test can wait on the looper for it.
 */
package com.htc.viveport;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.htc.viveport.internal.Identity;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Answer;
import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Keeps the last failure code, or the licence message of getLicense's raw form. */
    private static class Licence implements Api.LicenseChecker, Api.GetLicenseCallback {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile String got;

        public void onSuccess(long appOId, long assetOId, int type, boolean trial) {
            got = "success";
            latch.countDown();
        }

        public void onFailure(int errorCode, String errorMsg) {
            got = String.valueOf(errorCode);
            latch.countDown();
        }

        public void onGetLicense(String xml, String sig) {
            got = xml + sig;
            latch.countDown();
        }
    }

    @Test
    public void initVersionEmptyLicenseInputAndShutdown() {
        final Answer missing = new Answer();
        // No wait follows init, so its status must be set before it returns: 1 while the store is
        // absent, 0 once it is installed.
        Api.init(context, missing, "app");
        assertEquals(1, missing.status);
        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        final Answer installed = new Answer();
        Api.init(context, installed, "app");
        assertEquals(0, installed.status);
        assertEquals("1.0.5", Api.version());

        final Licence empty = new Licence();
        // A null app id is expected to reach onFailure with 60000 before getLicense returns, as
        // got is read with no wait.
        Api.getLicense(context, (Api.LicenseChecker) empty, null, "key");
        assertEquals("60000", empty.got);

        Api.shutdown(null);
        assertEquals("", Identity.getInstance().getAppId());
    }

    @Test
    public void bothLicenceFormsAreRefused() throws Exception {
        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        final Licence check = new Licence();
        // Both forms should carry StandInStore's refusal code 43200. The checker gets it through
        // onFailure, and the raw form gets it as xml text that, with the signature appended, still
        // parses as the refusal JSON.
        Api.getLicense(context, (Api.LicenseChecker) check, "app", "key");
        Answer.idleUntil(check.latch);
        assertEquals("43200", check.got);

        final Licence raw = new Licence();
        Api.getLicense(context, (Api.GetLicenseCallback) raw, "app", "key");
        Answer.idleUntil(raw.latch);
        assertEquals(43200, new JSONObject(raw.got).getInt("code"));
        Api.shutdown(null);
    }
}
