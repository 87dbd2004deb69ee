/*
 * Builds each in-app purchase request as a JSON object from the app id and app key held in
 * Identity plus the call's arguments, then sends it as a Message with a fixed numeric id and the
 * caller's callback, enqueued on the given context. A JSONException is only printed, and the
 * message is still sent with whatever keys were already added. The overlay senders skip JSON and
 * the saved keys and pass the caller's string as the content. isReady is the one method that
 * writes state, saving the app key that every later request reads.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.viveport.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager {
    private static final String TAG = IAPManager.class.getSimpleName();
    /**
     * Each public method sends exactly one of these ids, which tells the receiving side which
     * operation the content describes.
     */
    private static final int MSG_IAP_INIT = 100000;
    private static final int MSG_IAP_QUERY = 100001;
    private static final int MSG_IAP_REQUEST = 100002;
    private static final int MSG_IAP_PURCHASE = 100005;
    private static final int MSG_IAP_GET_BALANCE = 100011;

    private static final int MSG_IAP_QUERY_SUBSCRIPTION = 100031;
    private static final int MSG_IAP_REQUEST_SUBSCRIPTION = 100032;
    private static final int MSG_IAP_CANCEL_SUBSCRIPTION = 100034;
    private static final int MSG_IAP_SUBSCRIBE = 100035;
    private static final int MSG_IAP_REQUEST_SUBSCRIPTION_WITH_PLANID = 100036;

    /**
     * Overlay ids; MSG_ID_IAP_PURCHASE_END is sent by both testOverlayMessage and
     * sendOverlayMessagePurchaseEnd.
     */
    private static final int MSG_LAUNCH_OVERLAY = 100020;
    private static final int MSG_QUICKPAY_QUERY_PURCHASE_LIST = 100038;

    private static final int MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE = 100500;
    private static final int MSG_ID_IAP_PURCHASE_END = 100504;
    private static final int MSG_ID_IAP_PURCHASE_ITEM = 100505;
    private static final int MSG_ID_IAP_LAUNCH_NOTIFY = 100506;

    public static void isReady(Context context, Api.StatusCallback callback, String apiKey) {
        // Saved before the body is built, so this apiKey becomes the app_key both here and in
        // every later request until it is set again.
        Identity.getInstance().setAppKey(apiKey);

        String pkgName = context.getPackageName();
        // The current activity name goes into the body next to the package name as app_activity.
        String actName = Utils.getCurrentActivityName(context);

        Log.d(TAG, "isReady: " + pkgName + "/" + actName);

        JSONObject jsonObj = new JSONObject();
        try {
            // With org.json, put with a null value removes the key, so a null app id or key is
            // missing from the body instead of appearing as null.
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("app_pkg", pkgName)
                    .put("app_activity", actName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The caller's callback goes with the message, so the result arrives through it, not
        // through a return value.
        Message.create().setId(MSG_IAP_INIT).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void purchase(Context context, Api.StatusCallback callback, String purchaseId) {
        JSONObject jsonObj = new JSONObject();
        try {
            // A null purchaseId leaves purchase_id out of the body.
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("purchase_id", purchaseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_PURCHASE).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void query(Context context, Api.StatusCallback callback, String purchaseId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("purchase_id", purchaseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_QUERY).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    /**
     * start and size stay strings, so "0" and "10" are sent as "start":"0","size":"10", not as
     * numbers.
     */
    public static void query(Context context, Api.StatusCallback callback, String status, String start, String size) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("status", status)
                    .put("start", start)
                    .put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the purchase-list id, unlike the one-argument query, which uses MSG_IAP_QUERY.
        Message.create().setId(MSG_QUICKPAY_QUERY_PURCHASE_LIST).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }


    public static void request(Context context, Api.StatusCallback callback, String price) {
        // Passes an empty string, which the isEmpty check below drops, so the body has no
        // user_data key.
        request(context, callback, price, "");
    }

    public static void request(Context context, Api.StatusCallback callback, String price, String userData) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("price", price);
            // TextUtils.isEmpty treats null and "" the same, so user_data is added only when it
            // has at least one character.
            if (!TextUtils.isEmpty(userData)) {
                jsonObj.put("user_data", userData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create().setId(MSG_IAP_REQUEST).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void getBalance(Context context, Api.StatusCallback callback) {
        JSONObject jsonObj = new JSONObject();
        try {
            // Only the saved id and key are sent; the balance request takes no other input.
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create().setId(MSG_IAP_GET_BALANCE).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void subscribe (Context context, Api.StatusCallback callback, String subscriptionId) {
        JSONObject jsonObj = new JSONObject();
        try {
            // subscribe, querySubscription and cancelSubscription build the same three-key body
            // and differ only in message id.
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", subscriptionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_SUBSCRIBE).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void querySubscription (Context context, Api.StatusCallback callback, String subscriptionId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", subscriptionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_QUERY_SUBSCRIPTION).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void requestSubscription (Context context, Api.StatusCallback callback, String price,
        String freeTrialType, int freeTrialValue, String chargePeriodType, int chargePeriodValue, int numberOfChargePeriod, String planId) {
        JSONObject jsonObj = new JSONObject();
        try {
            // Each period is a small nested object: type "day" with value 7 becomes
            // {"time_type":"day","value":7}, with the int stored as a JSON number.
            JSONObject freeTrialPeriod = (new JSONObject()).put("time_type", freeTrialType).put("value", freeTrialValue);
            JSONObject chargePeriod = (new JSONObject()).put("time_type", chargePeriodType).put("value", chargePeriodValue);

            // numberOfChargePeriod is an int and is sent as a number, while price stays the string
            // the caller gave.
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("price", price)
                    .put("plan_id", planId)
                    .put("free_trial_period", freeTrialPeriod)
                    .put("charge_period", chargePeriod)
                    .put("number_of_charge_period", numberOfChargePeriod);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_REQUEST_SUBSCRIPTION).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void requestSubscriptionWithPlanId (Context context, Api.StatusCallback callback, String planId) {
        JSONObject jsonObj = new JSONObject();
        try {
            // The plan id alone selects the plan; no price or period fields are sent.
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("plan_id", planId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_REQUEST_SUBSCRIPTION_WITH_PLANID).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void cancelSubscription (Context context, Api.StatusCallback callback, String subscriptionId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", subscriptionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_CANCEL_SUBSCRIPTION).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void testLaunchOverlay(Context context) {
        // Sends the fixed content "empty" and a callback that only logs its code and result, so
        // the caller gets nothing back.
        Message.create().setId(MSG_LAUNCH_OVERLAY).setContent("empty").setStatusCallback(new Api.StatusCallback() {
            @Override
            public void onResult(int statusCode, String result) {
                Log.d("IAPTEST", "CALLBACK is coming:" + statusCode + ":" + result);
            }
        }).enqueue(context);
    }

    public static void testOverlayMessage(Context context, Api.StatusCallback callback, String messageToSend) {
        JSONObject jsonObj = new JSONObject();
        try {
            // Gives {"message":...}; a null messageToSend leaves the object empty, so "{}" is
            // sent.
            jsonObj.put("message", messageToSend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_ID_IAP_PURCHASE_END).setContent(jsonObj.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void sendPrepareOverlaySceneChange(Context context, Api.StatusCallback callback, String messageToSend) {
        // Content is the raw string, with no app id or key added.
        Message.create().setId(MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE).setContent(messageToSend).setStatusCallback(callback).enqueue(context);
    }

    public static void sendOverlayMessagePurchaseEnd(Context context, Api.StatusCallback callback, String messageToSend) {
        // Same id as testOverlayMessage, but here the string is sent without the JSON wrapper.
        Message.create().setId(MSG_ID_IAP_PURCHASE_END).setContent(messageToSend).setStatusCallback(callback).enqueue(context);
    }

    public static void sendOverlayMessagePurchaseItem(Context context, Api.StatusCallback callback, String messageToSend) {
        // Raw string content sent under the purchase-item id.
        Message.create().setId(MSG_ID_IAP_PURCHASE_ITEM).setContent(messageToSend).setStatusCallback(callback).enqueue(context);
    }

    public static void sendOverlayMessageLaunchNotify(Context context, Api.StatusCallback callback, String messageToSend) {
        // Raw string content sent under the launch-notify id.
        Message.create().setId(MSG_ID_IAP_LAUNCH_NOTIFY).setContent(messageToSend).setStatusCallback(callback).enqueue(context);
    }

}
