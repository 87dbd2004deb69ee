/*
 * Robolectric tests of the licence path. Outcome records every callback it gets, in order, and
 * StandInStore.install provides a store service that refuses the licence. Each test checks the
 * exact codes and texts that Api, LicenseChecker or the adapter hand on.
 */
package com.htc.store.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.htc.viveport.Api;
import com.htc.viveport.internal.LicenseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Answer;
import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Keeps what an Api.LicenseChecker or a LicenseCheckerCallback was told. */
    static class Outcome implements Api.LicenseChecker, LicenseCheckerCallback {
        final List<String> calls = new ArrayList<>();
        /**
         * Counts down on the first call only, so await returns after one result while later calls
         * still append to calls.
         */
        final CountDownLatch latch = new CountDownLatch(1);

        private void add(String call) {
            calls.add(call);
            latch.countDown();
        }

        public void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired) {
            add("success");
        }

        public void onFailure(int code, String message) {
            add(code + " " + message);
        }

        public void allow() {
            add("allow");
        }

        public void deny(int code) {
            add("deny " + code);
        }

        public void applicationError(int code) {
            add("error " + code);
        }

        Outcome await() {
            Answer.idleUntil(latch);
            return this;
        }
    }

    @After
    public void shutdown() {
        // A null callback is accepted; shutting down resets SDK state, so one test's state does
        // not carry over to the next.
        Api.shutdown(null);
    }

    @Test
    public void refusedLicenceKeepsTheOwnersDenyOverMissingServices() {
        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        final Outcome outcome = new Outcome();
        Api.getLicense(context, outcome, "app", "key");
        // The caller sees the store's refusal, 43200, not a missing-service code.
        assertEquals("[43200 no permission, not owner]", outcome.await().calls.toString());
    }

    @Test
    public void noStoreServiceAtAllIsServiceNotAvailable() {
        final Outcome outcome = new Outcome();
        Api.getLicense(context, outcome, "app", "key");
        // With no store installed, onFailure delivers 20002 instead of leaving the call
        // unanswered.
        assertEquals("[20002 service not available]", outcome.await().calls.toString());
    }

    @Test
    public void activityExtrasNameTheOnlyServiceAsked() {
        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        // The activity's intent extras pick the package and component to ask; naming a package
        // that is not installed gives 20002 even though the store is installed.
        final Intent intent = new Intent().putExtra("package", "com.htc.vpc.odm")
                .putExtra("component", StandInStore.SERVICE);
        final Activity elsewhere = Robolectric.buildActivity(Activity.class, intent).create().get();
        final Outcome missing = new Outcome();
        Api.getLicense(elsewhere, missing, "app", "key");
        assertEquals("[20002 service not available]", missing.await().calls.toString());

        // Pointing the package extra at the installed store reaches it and yields the refusal.
        intent.putExtra("package", StandInStore.PACKAGE);
        final Activity installed = Robolectric.buildActivity(Activity.class, intent).create().get();
        final Outcome refused = new Outcome();
        Api.getLicense(installed, refused, "app2", "key");
        assertEquals("[43200 no permission, not owner]", refused.await().calls.toString());
    }

    @Test
    public void rawLicenceHandsOnTheRefusalWithoutSignature() throws Exception {
        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        final String[] got = new String[2];
        final CountDownLatch latch = new CountDownLatch(1);
        Api.getLicense(context, new Api.GetLicenseCallback() {
            public void onGetLicense(String message, String signature) {
                got[0] = message;
                got[1] = signature;
                latch.countDown();
            }
        }, "app", "key");
        Answer.idleUntil(latch);
        // The raw form hands on the store's reply unverified: the message is JSON whose code is
        // 43200, and the signature comes back empty.
        assertEquals(43200, new JSONObject(got[0]).getInt("code"));
        assertEquals("", got[1]);
    }

    @Test
    public void checkerKeepsTheLastReplyUntilClearCache() throws Exception {
        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        final LicenseChecker checker = new LicenseChecker(context, "app", "key");
        final Outcome outcome = new Outcome();
        checker.checkAccess(outcome);
        // The checker reports the refusal as the deny code -1, not the 43200 that the Api callback
        // shows.
        assertEquals("[deny -1]", outcome.await().calls.toString());
        // The cached signed data is the JSON that the store returned, naming the app id, and
        // verification stays false.
        assertEquals("app", new JSONObject(checker.getSignedData()).getString("app_id"));
        assertTrue(checker.getRawMessage().contains("not owner"));
        assertEquals("", checker.getSignature());
        assertFalse(checker.getVerifyMessage());

        // clearCache empties the cached strings; onDestroy then unbinds and stops the checker's
        // worker.
        checker.clearCache();
        assertEquals("", checker.getRawMessage());
        assertEquals("", checker.getSignedData());
        checker.onDestroy();
    }

    @Test
    public void adapterMapsCheckerCodesAndUnverifiedLicences() {
        final Outcome outcome = new Outcome();
        final ViveportSDK_DRM_Adapter.LicenseCheckerCallbackAdapter adapter =
                new ViveportSDK_DRM_Adapter.LicenseCheckerCallbackAdapter(outcome);
        // The adapter calls are synchronous, so no await is needed; the expected list traces each
        // mapping: 307 to 43202, 5 to 90001, 6 to 20001, -6 to 43201 and -2 to 50004.
        adapter.applicationError(307);
        adapter.applicationError(5);
        adapter.applicationError(6);
        adapter.deny(-6);
        adapter.deny(-2);
        assertEquals("[43202 no permission, app not exists., 90001 license verification fail, "
                + "20001 Functions are not supported: APP_MISSING_PERMISSION, "
                + "43201 policy violated, exceed maximum allowed devices, 50004 Cannot connect server]",
                outcome.calls.toString());

        final Outcome unverified = new Outcome();
        // Data that does not verify against its signature fails at once with 90001.
        LicenseManager.verifyMessage(unverified, "app", "key", "header\nbGljZW5jZQ==", "c2lnbmF0dXJl");
        assertEquals("[90001 License verification failed]", unverified.calls.toString());
    }
}
