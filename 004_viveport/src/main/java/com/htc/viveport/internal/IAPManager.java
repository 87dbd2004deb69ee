/*
 * Sends in-app purchase, subscription and overlay requests to the service as Messages, each under
 * its own message ID. Most builders put app_id and app_key, read from the Identity singleton, into
 * a JSON body with one or more request fields. isReady first passes the given app key to Identity,
 * while the other requests read the key without setting it. The reply arrives later, on a worker
 * thread, through the StatusCallback passed in. The overlay senders pass the caller's string
 * through unchanged as the body.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.util.Log;

import com.htc.viveport.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager {

	/**
	 * Request IDs sent as each message's id. Each public method uses one, and two methods share
	 * MSG_ID_IAP_PURCHASE_END.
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

	private static final int MSG_LAUNCH_OVERLAY = 100020;

	private static final int MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE = 100500;
	private static final int MSG_ID_IAP_PURCHASE_END = 100504;
	private static final int MSG_ID_IAP_PURCHASE_ITEM  = 100505;
	private static final int MSG_ID_IAP_LAUNCH_NOTIFY  = 100506;
	
	/**
	 * Passes appKey to Identity before the body is built, and the body then reads the key back
	 * from Identity, as every other request here does.
	 */
	public static void isReady(Context context, Api.StatusCallback statusCallback,
							   final String appKey) {
		Identity.getInstance().setAppKey(appKey);

		JSONObject json = new JSONObject();
		try {
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey());
		} catch (JSONException e) {
			// A JSONException is only printed; the message is still sent with whatever fields were
			// added before it. The other builders handle it the same way.
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_INIT).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	/**
	 * Body is app_id, app_key and purchase_id; query sends the same body under MSG_IAP_QUERY.
	 */
	public static void purchase(Context context, Api.StatusCallback statusCallback,
								final String purchaseId) {
		JSONObject json = new JSONObject();
		try {
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey())
					.put("purchase_id", purchaseId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_PURCHASE).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	public static void query(Context context, Api.StatusCallback statusCallback,
							 final String purchaseId) {
		JSONObject json = new JSONObject();
		try {
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey())
					.put("purchase_id", purchaseId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_QUERY).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	/**
	 * price is sent as the string given, not as a number.
	 */
	public static void request(Context context, Api.StatusCallback statusCallback,
							   final String price) {
		JSONObject json = new JSONObject();
		try {
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey())
					.put("price", price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_REQUEST).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	/**
	 * Sends only the app_id and app_key pair.
	 */
	public static void getBalance(Context context, Api.StatusCallback statusCallback) {
		JSONObject json = new JSONObject();
		try {
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_GET_BALANCE).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	/**
	 * subscribe, querySubscription and cancelSubscription all send app_id, app_key and
	 * subscription_id, differing only in message ID.
	 */
	public static void subscribe(Context context, Api.StatusCallback statusCallback,
								 final String subscriptionId) {
		JSONObject json = new JSONObject();
		try {
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey())
					.put("subscription_id", subscriptionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_SUBSCRIBE).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	public static void querySubscription(Context context, Api.StatusCallback statusCallback,
								 final String subscriptionId) {
		JSONObject json = new JSONObject();
		try {
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey())
					.put("subscription_id", subscriptionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_QUERY_SUBSCRIPTION).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	/**
	 * Trial and charge periods become nested objects, each holding time_type and value. For
	 * example, trialTimeType "T" with 3 gives "free_trial_period":{"time_type":"T","value":3}, and
	 * number goes to number_of_charge_period. A null planId drops plan_id from the body, since
	 * JSONObject.put removes a key set to null.
	 */
	public static void requestSubscription(Context context, Api.StatusCallback statusCallback,
								 final String price, final String trialTimeType, final int trialTimeValue,
								 final String chargeTimeType, final int chargeTimeValue, final int number,
								 final String planId) {
		JSONObject json = new JSONObject();
		try {
			JSONObject freeTrialJson = new JSONObject()
					.put("time_type", trialTimeType)
					.put("value", trialTimeValue);
			JSONObject chargeJson = new JSONObject()
					.put("time_type", chargeTimeType)
                    .put("value", chargeTimeValue);
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey())
					.put("price", price)
					.put("plan_id", planId)
                    .put("free_trial_period", freeTrialJson)
                    .put("charge_period", chargeJson)
                    .put("number_of_charge_period", number);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_REQUEST_SUBSCRIPTION).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	/**
	 * Sends only the identity pair and plan_id; price and periods are not part of this request.
	 */
	public static void requestSubscriptionWithPlanId(Context context, Api.StatusCallback statusCallback,
							   final String planId) {
		JSONObject json = new JSONObject();
		try {
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey())
					.put("plan_id", planId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_REQUEST_SUBSCRIPTION_WITH_PLANID).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	public static void cancelSubscription(Context context, Api.StatusCallback statusCallback,
								 final String subscriptionId) {
		JSONObject json = new JSONObject();
		try {
			json.put("app_id", Identity.getInstance().getAppId())
					.put("app_key", Identity.getInstance().getAppKey())
					.put("subscription_id", subscriptionId );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_IAP_CANCEL_SUBSCRIPTION).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}

	/**
	 * Sends the literal body "empty" with a callback that only logs the reply, so nothing reaches
	 * the caller.
	 */
	public static void testLaunchOverlay(Context context) {
		Message.create().setId(MSG_LAUNCH_OVERLAY).setContent("empty")
			   .setStatusCallback(new Api.StatusCallback() {
			   		@Override
			   		public void onResult(int statusCode, String result) {
			   			Log.d("OVERLAY_TEST", "CALLBACK is coming:" + statusCode + ":" +result);
			   		}
			   }).enqueue(context);
	}

	/**
	 * Wraps message in a JSON object under "message" and sends it with the same ID as
	 * sendOverlayMessagePurchaseEnd, which sends its string unwrapped.
	 */
	public static void testOverlayMessage(Context context, Api.StatusCallback statusCallback,
								 final String message ) {
		JSONObject json = new JSONObject();
		try {
			json.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message.create().setId(MSG_ID_IAP_PURCHASE_END).setContent(json.toString())
				.setStatusCallback(statusCallback).enqueue(context);
	}
	
	/**
	 * The caller supplies the whole body; no app id or key is added by this method or the three
	 * below.
	 */
	public static void sendPrepareOverlaySceneChange(Context context, Api.StatusCallback statusCallback, String message) {
		Message.create().setId(MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE).setContent(message)
		.setStatusCallback(statusCallback).enqueue(context);
	}
	
	public static void sendOverlayMessagePurchaseEnd(Context context, Api.StatusCallback statusCallback, String message) {
		Message.create().setId(MSG_ID_IAP_PURCHASE_END).setContent(message)
		.setStatusCallback(statusCallback).enqueue(context);
	}
	
	public static void sendOverlayMessagePurchaseItem(Context context, Api.StatusCallback statusCallback, String message) {
		Message.create().setId(MSG_ID_IAP_PURCHASE_ITEM).setContent(message)
		.setStatusCallback(statusCallback).enqueue(context);
	}
	
	public static void sendOverlayMessageLaunchNotify(Context context, Api.StatusCallback statusCallback, String message) {
		Message.create().setId(MSG_ID_IAP_LAUNCH_NOTIFY).setContent(message)
		.setStatusCallback(statusCallback).enqueue(context);
	}
}
