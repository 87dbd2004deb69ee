/*
 * Checks that UE4StatusCallback forwards a store answer to native code. A balance request made
 * with pointer 0x5eed should reach the loaded engine library's NativeMessageCallback with that
 * pointer, status 0, and a result whose message holds the balance.
 */
package com.htc.viveport.impl;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.htc.viveport.Api;
import com.htc.viveport.internal.IAPManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Answer;
import standin.EngineSide;
import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class UnrealEngineTest {

    @Test
    public void engineGetsItsPointerWithTheStoresAnswer() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        StandInStore.install(context, "u1", "Ann Lee", "ann.png").setBalance("25");
        Api.init(context, null, "app");
        EngineSide.load();
        // Counting calls before the request lets the wait below tell this request's callback from
        // any earlier one.
        final int before = EngineSide.calls();

        IAPManager.getBalance(context, new UnrealEngine.UE4StatusCallback(0x5eedL));
        Answer.idleUntil(() -> EngineSide.calls() != before);
        assertEquals(0x5eedL, EngineSide.lastPointer());
        assertEquals(0, EngineSide.lastStatus());
        final JSONObject result = new JSONObject(EngineSide.lastResult());
        assertEquals("25", new JSONObject(result.getString("message")).getString("balance"));
    }
}
