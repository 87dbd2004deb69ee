/*
 * Runs a periodic install check while the app is in the foreground, and ends the process when the
 * check reports a nonzero status. start saves the application context and app id, registers a
 * receiver for a private timer action, and schedules a repeating wakeup alarm that broadcasts that
 * action about every ten minutes. On each alarm the receiver compares the top task's package with
 * this app's package, and only on a match calls Api.isInstall. A successful reply whose JSON
 * statusCode is nonzero sends an error broadcast and then calls System.exit(-1).
 */
package com.htc.store.licensing.ext;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.htc.viveport.Api;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DrmConcurrent {
    private static final String TAG = DrmConcurrent.class.getSimpleName();
    private static final String TIMER_ACTION = "com.htc.store.licensing.concurrent";
    public static final String BROADCAST_ACTION = "com.htc.viveport.action.ERROR_CODE";
    private static final int ERROR_CODE = -10;
    private static final int INTERVAL = 600000; // 10 minutes
    private static final Boolean DEBUG = true;

    /**
     * Eager singleton; every caller shares the one mContext and mAppId, so the receiver and alarm
     * are set up once per process.
     */
    private static final DrmConcurrent ourInstance = new DrmConcurrent();

    private Context mContext = null;
    private String mAppId;

    public static DrmConcurrent getInstance() {
        return ourInstance;
    }

    public void start(Context context, String appId) {
        // mContext doubles as the started flag; a call with a null context or empty appId leaves
        // it null, so a later valid call can still start.
        if (null == mContext) {
            if (null == context || TextUtils.isEmpty(appId)) {
                log("init fail, context or appid is empty or null");
                return;
            }
            log("start");
            // The application context lives as long as the process, which suits a receiver that is
            // never unregistered.
            mContext = context.getApplicationContext();
            mAppId = appId;
            prepareReceiver();
            setAlarm();
        } else {
            log("already started.");
        }
    }

    private void setAlarm() {
        log("setAlarm");
        Calendar calendar = Calendar.getInstance();
        // The first trigger is one interval from now, not immediate: starting at 12:00:00 gives a
        // first alarm near 12:10:00.
        calendar.add(Calendar.MILLISECOND, INTERVAL);
        Intent it = new Intent();
        it.setAction(TIMER_ACTION);
        // The receiver in prepareReceiver never reads this extra.
        it.putExtra("msg", "some messages");
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so scheduling
        // again replaces this alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 1, it, PendingIntent
                .FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating lets the system batch deliveries, so gaps can drift from 600000 ms;
        // RTC_WAKEUP wakes the device to deliver.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                INTERVAL, pi);
    }

    private void prepareReceiver() {
        log("prepareReceiver");
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Uses the stored mContext, not the context passed to onReceive.
                String topPackageName = getCurrentPackageName(mContext);
                log("topPackageName:" + topPackageName + ", self package name:"
                        + mContext.getPackageName());
                // When another app's task is on top, the tick is skipped and nothing runs until
                // the next alarm.
                if (topPackageName.equals(mContext.getPackageName())) {
                    checkIsInstall();
                }
            }
        };
        IntentFilter itFilter = new IntentFilter(TIMER_ACTION);
        mContext.registerReceiver(broadcastReceiver, itFilter);
    }

    private void checkIsInstall() {
        Api.isInstall(mContext, new Api.StatusCallback() {
            @Override
            public void onResult(int code, String result) {
                log("code:" + code + ", result:" + result);
                // A nonzero code means the call itself failed; that case is ignored and the app
                // keeps running.
                if (code != 0) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only a parsed reply with statusCode other than 0 ends the process; a reply
                    // that fails to parse is printed and also ignored.
                    if (jsonObject.getInt("statusCode") != 0) {
                        showMsg();
                        System.exit(-1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, mAppId);
    }

    private void showMsg() {
        // Any receiver registered for BROADCAST_ACTION gets ERROR_CODE (-10) and the send time in
        // milliseconds.
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("code", ERROR_CODE);
        intent.putExtra("time", System.currentTimeMillis());
        mContext.sendBroadcast(intent);
    }

    private static String getCurrentPackageName(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent; get(0) assumes the returned list is not
        // empty.
        final List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        final ComponentName componentInfo = taskInfo.get(0).topActivity;
        return componentInfo.getPackageName();
    }

    private static void log(String s) {
        // DEBUG is the constant true, so every message goes to the debug log.
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
