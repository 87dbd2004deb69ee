/*
 * Thin static facade for in-app purchase calls, passing each argument unchanged to the matching
 * IAPManager method. IAPManager puts the arguments into a request, and results come back through
 * the caller's Api.StatusCallback.
 */
package com.htc.viveport;

import android.content.Context;

import com.htc.viveport.internal.IAPManager;

public class IAPurchase {

    /**
     * IAPManager.isReady saves apiKey as the app key in Identity, and every other purchase and
     * subscription request reads its app_key from there, so isReady should come first.
     */
    public static void isReady(Context context, Api.StatusCallback callback, String apiKey) {
        /*
         * Input string format: appKey
         */
        IAPManager.isReady(context, callback, apiKey);
    }

    public static void makePurchase(Context context, Api.StatusCallback callback, String purchaseId) {
        IAPManager.purchase(context, callback, purchaseId);
    }

    /**
     * Looks up one purchase by id; the five-argument overload below sends a different message that
     * pages through purchases by status, start and size.
     */
    public static void query(Context context, Api.StatusCallback callback, String purchaseId) {
        IAPManager.query(context, callback, purchaseId);
    }

    public static void query(Context context, Api.StatusCallback callback, String status, String start, String size) {
        IAPManager.query(context, callback, status, start, size);
    }

    /**
     * Same as the four-argument form with empty user data, which IAPManager leaves out of the
     * request.
     */
    public static void request(Context context, Api.StatusCallback callback, String price) {
        IAPManager.request(context, callback, price);
    }

    public static void request(Context context, Api.StatusCallback callback, String price, String userData) {
        IAPManager.request(context, callback, price, userData);
    }

    public static void getBalance(Context context, Api.StatusCallback callback) {
        IAPManager.getBalance(context, callback);
    }

    public static void subscribe (Context context, Api.StatusCallback callback, String subscriptionId) {
        IAPManager.subscribe(context, callback, subscriptionId);
    }

    public static void querySubscription (Context context, Api.StatusCallback callback, String subscriptionId) {
        IAPManager.querySubscription(context, callback, subscriptionId);
    }

    /**
     * The trial and charge periods each become a nested object of time type and value; price, plan
     * id and the period count go in at the top level.
     */
    public static void requestSubscription (Context context, Api.StatusCallback callback, String price,
        String freeTrialType, int freeTrialValue, String chargePeriodType, int chargePeriodValue, int numberOfChargePeriod, String planId) {
        IAPManager.requestSubscription(context, callback, price, freeTrialType, freeTrialValue, chargePeriodType,
                        chargePeriodValue, numberOfChargePeriod, planId);
    }

    public static void requestSubscriptionWithPlanId (Context context, Api.StatusCallback callback, String planId) {
        IAPManager.requestSubscriptionWithPlanId(context, callback, planId);
    }

    public static void cancelSubscription (Context context, Api.StatusCallback callback, String subscriptionId) {
        IAPManager.cancelSubscription(context, callback, subscriptionId);
    }

    /**
     * Takes no callback; IAPManager attaches one that only logs the result.
     */
    public static void testLaunchOverlay(Context context){
        IAPManager.testLaunchOverlay(context);
    }

    /**
     * Wraps messageToSend in a JSON object, while the send methods below pass the string through
     * as is.
     */
    public static void testOverlayMessage(Context context, Api.StatusCallback callback, String messageToSend) {
        IAPManager.testOverlayMessage(context, callback, messageToSend);
    }

    public static void sendPrepareOverlaySceneChange(Context context, Api.StatusCallback callback, String messageToSend) {
        IAPManager.sendPrepareOverlaySceneChange(context, callback, messageToSend);
    }

    public static void sendOverlayMessagePurchaseEnd(Context context, Api.StatusCallback callback, String messageToSend) {
        IAPManager.sendOverlayMessagePurchaseEnd(context, callback, messageToSend);
    }

    public static void sendOverlayMessagePurchaseItem(Context context, Api.StatusCallback callback, String messageToSend) {
        IAPManager.sendOverlayMessagePurchaseItem(context, callback, messageToSend);
    }

    public static void sendOverlayMessageLaunchNotify(Context context, Api.StatusCallback callback, String messageToSend) {
        IAPManager.sendOverlayMessageLaunchNotify(context, callback, messageToSend);
    }
}
