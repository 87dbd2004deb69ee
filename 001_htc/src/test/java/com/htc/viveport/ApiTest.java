/*
 * Checks Api's entry points with and without StandInStore: init's status, version, the empty-key
 * guard and shutdown's reset of Identity.
 */
package com.htc.viveport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;

import com.htc.viveport.internal.Identity;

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
    public void initAnswersWhetherTheStoreServiceIsInstalled() {
        final Answer missing = new Answer();
        // init returns 1 and reports status 1 when no store service exists, yet it still records
        // the app id.
        assertEquals(1, Api.init(context, missing, "app"));
        assertEquals(1, missing.status);
        assertEquals("app", Identity.getInstance().getAppId());

        StandInStore.install(context, "u1", "Ann Lee", "avatar");
        final Answer installed = new Answer();
        Api.init(context, installed, "app");
        // Once the store is installed, the same init reports status 0.
        assertEquals(0, installed.status);
    }

    @Test
    public void versionShutdownAndEmptyLicenseInput() {
        assertEquals("1.2.8", Api.version());

        final int[] failure = new int[1];
        Api.getLicense(context, new Api.LicenseChecker() {
            public void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired) {
            }

            public void onFailure(int denyCode, String message) {
                failure[0] = denyCode;
            }
        }, "app", "");
        // An empty app key fails synchronously with 60000, so no waiting is needed.
        assertEquals(60000, failure[0]);

        final Identity before = Identity.getInstance();
        final Answer shutdown = new Answer();
        assertEquals(1, Api.shutdown(shutdown));
        assertEquals(0, shutdown.status);
        // shutdown reports status 0 and drops the Identity singleton, so the next getInstance
        // builds a new object.
        assertNotSame(before, Identity.getInstance());
    }
}
