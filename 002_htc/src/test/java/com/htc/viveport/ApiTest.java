/*
 * Covers Api's entry points against StandInStore: init status, version, input guards, shutdown's
 * reset of the app id, and how a store refusal reaches getLicense and isInstall callers.
 */
package com.htc.viveport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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

    @Test
    public void initVersionEmptyLicenseInputAndShutdown() {
        final Answer missing = new Answer();
        Api.init(context, missing, "app");
        assertEquals(1, missing.status);
        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        final Answer installed = new Answer();
        // init returns 1 whether or not the store is installed; only the status in the Answer
        // tells the two cases apart.
        assertEquals(1, Api.init(context, installed, "app"));
        assertEquals(0, installed.status);
        assertEquals("1.2.28", Api.version());

        final int[] failure = new int[1];
        Api.getLicense(context, new Api.LicenseChecker() {
            public void onSuccess(long duration, long startTime, int expCount, boolean isTryAndBuy) {
            }

            public void onFailure(int exceptionCode, String errMsg) {
                failure[0] = exceptionCode;
            }
        }, "", "key");
        // An empty app id fails synchronously with 60000.
        assertEquals(60000, failure[0]);

        // shutdown(null) returns 0 and clears the app id that init stored.
        assertEquals(0, Api.shutdown(null));
        assertEquals("", Identity.getInstance().getAppId());
    }

    @Test
    public void licenceCheckIsRefusedByTheStore() {
        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        final int[] failure = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        Api.getLicense(context, new Api.LicenseChecker() {
            public void onSuccess(long duration, long startTime, int expCount, boolean isTryAndBuy) {
                latch.countDown();
            }

            public void onFailure(int exceptionCode, String errMsg) {
                failure[0] = exceptionCode;
                latch.countDown();
            }
        }, "app", "key");
        // Either callback counts the latch down, so a wrong onSuccess also ends the wait, and the
        // assertion on 43200 then catches it.
        Answer.idleUntil(latch);
        assertEquals(43200, failure[0]);
        // Shutting down resets state, so later tests in the class start clean.
        Api.shutdown(null);
    }

    @Test
    public void isInstallHandsOnTheStoresRefusal() throws Exception {
        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        final Answer answer = new Answer();
        Api.isInstall(context, answer, "app");
        // The Answer's status is 0 because the call got through; the store's refusal shows only as
        // a non-zero statusCode inside the result JSON.
        assertEquals(0, answer.await().status);
        assertNotEquals(0, new JSONObject(answer.result).getInt("statusCode"));
    }
}
