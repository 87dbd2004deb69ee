/*
 * Tests DrmConcurrent's scheduled check under Robolectric. start arms an alarm, the test fires the
 * alarm's PendingIntent by hand, and the shadow ActivityManager decides which app is on top. A
 * refused check must broadcast the error and try to exit the process. Bad arguments, or another
 * app on top, must lead to nothing being sent.
 */
package com.htc.store.licensing.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.Answer;
import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class DrmConcurrentTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final CountDownLatch exit = new CountDownLatch(1);
    private StandInStore store;

    @Before
    public void startFresh() throws Exception {
        // Reflection clears the singleton's mContext, so each test begins from an unstarted
        // instance.
        final Field started = DrmConcurrent.class.getDeclaredField("mContext");
        started.setAccessible(true);
        started.set(DrmConcurrent.getInstance(), null);
        store = StandInStore.install(context, "u1", "Ann Lee", "ann.png");
        // This SecurityManager allows every permission but turns System.exit into a latch count
        // and an exception, so the test JVM survives and can see that an exit was attempted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit.countDown();
                throw new SecurityException("exit refused in test");
            }
        });
    }

    @After
    public void allowExit() {
        // Removing it restores normal exit for later tests.
        System.setSecurityManager(null);
    }

    private void onTop(String packageName) {
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, "Main");
        Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void refusedInstallBroadcastsTheErrorAndEndsTheProcess() throws Exception {
        DrmConcurrent.getInstance().start(context, "app");
        onTop(context.getPackageName());
        // Firing the alarm's PendingIntent directly runs the scheduled check without waiting for
        // the alarm.
        alarms().getNextScheduledAlarm().operation.send();
        Answer.idleUntil(exit);
        // Idling the main looper lets pending main-thread work finish before the broadcasts are
        // inspected.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent error = null;
        // The last broadcast with DrmConcurrent's action is kept; it must carry code -10 and a
        // positive time.
        for (Intent sent : Shadows.shadowOf(context).getBroadcastIntents()) {
            if (DrmConcurrent.BROADCAST_ACTION.equals(sent.getAction())) {
                error = sent;
            }
        }
        assertEquals(-10, error.getIntExtra("code", 0));
        assertTrue(error.getLongExtra("time", 0) > 0);
    }

    @Test
    public void badStartsAndAnotherAppOnTopAskNothing() throws Exception {
        DrmConcurrent.getInstance().start(null, "app");
        DrmConcurrent.getInstance().start(context, "");
        // A null context or an empty app id schedules no alarm.
        assertNull(alarms().peekNextScheduledAlarm());

        DrmConcurrent.getInstance().start(context, "app");
        onTop("com.other.game");
        alarms().getNextScheduledAlarm().operation.send();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background work time to run, so the absence of message 144 and of an
        // exit attempt is meaningful.
        Thread.sleep(100);
        assertNull(store.lastContent(144));
        assertEquals(1, exit.getCount());
    }
}
