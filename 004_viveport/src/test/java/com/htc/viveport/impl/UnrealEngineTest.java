package com.htc.viveport.impl;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import com.htc.viveport.Api;
import com.htc.viveport.internal.IAPManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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
        final int before = EngineSide.calls();

        IAPManager.getBalance(context, new UnrealEngine.UE4StatusCallback(0x5eedL));
        for (int i = 0; i < 500 && EngineSide.calls() == before; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0x5eedL, EngineSide.lastPointer());
        assertEquals(0, EngineSide.lastStatus());
        final JSONObject result = new JSONObject(EngineSide.lastResult());
        assertEquals("25", new JSONObject(result.getString("message")).getString("balance"));
    }
}
