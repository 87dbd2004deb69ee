/*
 * Exercises IAPurchase calls against StandInStore. Its lastContent returns the payload last sent
 * for a message id, and its setPaid marks a purchase as paid. Setup installs the store and
 * initialises app id "app" with no callback, so every call carries that id. Tests check the
 * replies and, where it matters, the JSON the SDK sent.
 */
package com.htc.viveport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.Answer;
import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class IAPurchaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInStore store;

    @Before
    public void install() {
        store = StandInStore.install(context, "u1", "Ann Lee", "avatar");
        Api.init(context, null, "app");
    }

    @Test
    public void isReadySendsTheAppsIdentity() throws Exception {
        // A built activity is passed in, so the sent payload can name its class as app_activity.
        final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        final Answer ready = new Answer();
        IAPurchase.isReady(activity, ready, "key");
        assertEquals(0, ready.reply().getInt("statusCode"));
        // Message 100000 carries isReady's payload: the app id from init, the key given here, the
        // package name and the activity's class.
        final JSONObject sent = new JSONObject(store.lastContent(100000));
        assertEquals("app", sent.getString("app_id"));
        assertEquals("key", sent.getString("app_key"));
        assertEquals(context.getPackageName(), sent.getString("app_pkg"));
        assertEquals(Activity.class.getName(), sent.getString("app_activity"));
    }

    @Test
    public void requestedPurchaseIsFoundAndPaidOnlyOnceSetPaid() throws Exception {
        final Answer requested = new Answer();
        IAPurchase.request(context, requested, "30", "gold");
        final String id = new JSONObject(requested.message()).getString("purchase_id");
        // The user data given to request comes back in the reply message.
        assertEquals("gold", new JSONObject(requested.message()).getString("user_data"));
        final Answer plain = new Answer();
        IAPurchase.request(context, plain, "10");
        assertFalse(new JSONObject(plain.message()).has("user_data"));
        // Without user data, the key is absent both from the reply and from what was sent for
        // message 100002, rather than being sent with an empty value.
        assertFalse(new JSONObject(store.lastContent(100002)).has("user_data"));

        final Answer query = new Answer();
        IAPurchase.query(context, query, id);
        assertEquals("30", new JSONObject(query.message()).getString("price"));
        final Answer unpaid = new Answer();
        IAPurchase.makePurchase(context, unpaid, id);
        // An unpaid purchase cannot be completed: makePurchase gets a non-zero statusCode.
        assertNotEquals(0, unpaid.reply().getInt("statusCode"));
        final Answer list = new Answer();
        IAPurchase.query(context, list, "unpaid", "1", "5");
        // The unpaid listing reports a total of 2, counting both requests, but its purchases array
        // holds 1 entry for these arguments.
        assertEquals(2, new JSONObject(list.message()).getInt("total"));
        assertEquals(1, new JSONObject(list.message()).getJSONArray("purchases").length());

        // Only after setPaid does makePurchase succeed and return the same id.
        store.setPaid(id);
        final Answer paid = new Answer();
        IAPurchase.makePurchase(context, paid, id);
        assertEquals(id, new JSONObject(paid.message()).getString("purchase_id"));
        final Answer unknown = new Answer();
        IAPurchase.query(context, unknown, "nothing");
        assertNotEquals(0, unknown.reply().getInt("statusCode"));
        final Answer balance = new Answer();
        IAPurchase.getBalance(context, balance);
        // The balance comes back as the string "0", not as a number.
        assertEquals("0", new JSONObject(balance.message()).getString("balance"));
    }

    @Test
    public void subscriptionsStayUnpaidAndCanBeCanceled() throws Exception {
        final Answer requested = new Answer();
        IAPurchase.requestSubscription(context, requested, "5", "day", 7, "month", 1, 12, "plan1");
        final JSONObject subscription = new JSONObject(requested.message());
        // Of the request's arguments, the 7 comes back as free_trial_period.value.
        assertEquals(7, subscription.getJSONObject("free_trial_period").getInt("value"));
        final Answer byPlan = new Answer();
        IAPurchase.requestSubscriptionWithPlanId(context, byPlan, "plan2");
        assertEquals("plan2", new JSONObject(byPlan.message()).getString("plan_id"));

        final String id = subscription.getString("subscription_id");
        final Answer subscribe = new Answer();
        IAPurchase.subscribe(context, subscribe, id);
        // Subscribing to an unpaid subscription fails, yet canceling it succeeds, and the query
        // then reports status "canceled".
        assertNotEquals(0, subscribe.reply().getInt("statusCode"));
        final Answer cancel = new Answer();
        IAPurchase.cancelSubscription(context, cancel, id);
        assertEquals(0, cancel.reply().getInt("statusCode"));
        final Answer query = new Answer();
        IAPurchase.querySubscription(context, query, id);
        assertEquals("canceled", new JSONObject(query.message()).getString("status"));
    }

    @Test
    public void overlayMessagesReachTheStore() throws Exception {
        IAPurchase.testLaunchOverlay(context);
        final Answer test = new Answer();
        IAPurchase.testOverlayMessage(context, test, "hi");
        assertEquals("hi", new JSONObject(test.message()).getString("message"));
        final String[] sent = {"{\"scene\":1}", "{\"end\":1}", "{\"item\":1}", "{\"notify\":1}"};
        final Answer[] answers = {new Answer(), new Answer(), new Answer(), new Answer()};
        IAPurchase.sendPrepareOverlaySceneChange(context, answers[0], sent[0]);
        IAPurchase.sendOverlayMessagePurchaseEnd(context, answers[1], sent[1]);
        IAPurchase.sendOverlayMessagePurchaseItem(context, answers[2], sent[2]);
        IAPurchase.sendOverlayMessageLaunchNotify(context, answers[3], sent[3]);
        // Each overlay sender's reply echoes the exact string it was given as message.
        for (int i = 0; i < sent.length; i++) {
            assertEquals(sent[i], answers[i].reply().getString("message"));
        }
        // No callback reports message 100020, so the test polls until the store has recorded
        // content for it, then expects that content to be "empty".
        Answer.idleUntil(() -> store.lastContent(100020) != null);
        assertEquals("empty", store.lastContent(100020));
    }

    @Test
    public void messageWaitsInTheQueueUntilTheServiceConnects() throws Exception {
        // Clearing Message$Processor's singleton makes getBalance start without a connected
        // service.
        final Field processor = Class.forName("com.htc.viveport.internal.Message$Processor")
                .getDeclaredField("sInstance");
        processor.setAccessible(true);
        processor.set(null, null);

        final Answer balance = new Answer();
        IAPurchase.getBalance(context, balance);
        Thread.sleep(100);
        // After the sleep no answer has arrived, because the request is still waiting for the
        // connection.
        assertFalse(balance.arrived());
        // Idling the main looper delivers the service connection; the queued request is then sent
        // and answered.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", new JSONObject(balance.message()).getString("balance"));
    }
}
