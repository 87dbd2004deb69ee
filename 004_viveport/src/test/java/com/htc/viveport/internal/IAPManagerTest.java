/*
 * Drives the in-app purchase manager against StandInStore, which a fresh install and Api.init set
 * up before each test. Readiness sends the app id and key, and purchases and subscriptions are
 * created but stay unpaid. Overlay messages come back with what they carried, and the profile
 * getters answer alike from many threads.
 */
package com.htc.viveport.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.htc.viveport.Api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Answer;
import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInStore store;

    @Before
    public void install() {
        store = StandInStore.install(context, "u1", "Ann Lee", "ann.png");
        Api.init(context, null, "app");
    }

    @Test
    public void purchasesAndSubscriptionsStayUnpaid() throws Exception {
        final Answer ready = new Answer();
        IAPManager.isReady(context, ready, "key");
        assertEquals(0, ready.reply().getInt("statusCode"));
        // The readiness message, id 100000, must hold exactly the app id from Api.init and the key
        // passed here.
        assertEquals("{\"app_id\":\"app\",\"app_key\":\"key\"}", store.lastContent(100000));

        final Answer request = new Answer();
        // StandInStore gives each new item an id from one counter and the status unpaid.
        // Purchasing the unpaid id is refused with a nonzero statusCode inside a delivered reply,
        // and the balance stays the "0" that install set.
        IAPManager.request(context, request, "30");
        final String id = new JSONObject(request.message()).getString("purchase_id");
        final Answer query = new Answer();
        IAPManager.query(context, query, id);
        assertEquals("unpaid", new JSONObject(query.message()).getString("status"));
        final Answer purchase = new Answer();
        IAPManager.purchase(context, purchase, id);
        assertNotEquals(0, purchase.reply().getInt("statusCode"));
        final Answer balance = new Answer();
        IAPManager.getBalance(context, balance);
        assertEquals("0", new JSONObject(balance.message()).getString("balance"));

        final Answer subscription = new Answer();
        // Requests by full terms and by plan id get distinct ids. Subscribing to the unpaid one is
        // refused, while cancelling succeeds and is expected to leave it canceled.
        IAPManager.requestSubscription(context, subscription, "5", "day", 7, "month", 1, 12, "plan1");
        final String sid = new JSONObject(subscription.message()).getString("subscription_id");
        final Answer byPlan = new Answer();
        IAPManager.requestSubscriptionWithPlanId(context, byPlan, "plan2");
        assertFalse(sid.equals(new JSONObject(byPlan.message()).getString("subscription_id")));
        final Answer subscribe = new Answer();
        IAPManager.subscribe(context, subscribe, sid);
        assertNotEquals(0, subscribe.reply().getInt("statusCode"));
        final Answer cancel = new Answer();
        IAPManager.cancelSubscription(context, cancel, sid);
        assertEquals(0, cancel.reply().getInt("statusCode"));
        final Answer status = new Answer();
        IAPManager.querySubscription(context, status, sid);
        assertEquals("canceled", new JSONObject(status.message()).getString("status"));
    }

    @Test
    public void overlayMessagesAreAcknowledgedWithWhatTheyCarried() throws Exception {
        // testOverlayMessage sends its text inside a JSON object, and the other four send it as
        // is. The store echoes each content back as the message.
        IAPManager.testLaunchOverlay(context);
        final Answer test = new Answer();
        IAPManager.testOverlayMessage(context, test, "hi");
        assertEquals("{\"message\":\"hi\"}", test.message());
        final Answer scene = new Answer();
        IAPManager.sendPrepareOverlaySceneChange(context, scene, "scene");
        final Answer end = new Answer();
        IAPManager.sendOverlayMessagePurchaseEnd(context, end, "end");
        final Answer item = new Answer();
        IAPManager.sendOverlayMessagePurchaseItem(context, item, "item");
        final Answer notify = new Answer();
        IAPManager.sendOverlayMessageLaunchNotify(context, notify, "notify");
        assertEquals("scene end item notify", scene.message() + " " + end.message()
                + " " + item.message() + " " + notify.message());
        // testLaunchOverlay takes no callback, so the test waits until its message shows up under
        // id 100020 and expects that content to be the text "empty".
        Answer.idleUntil(() -> store.lastContent(100020) != null);
        assertEquals("empty", store.lastContent(100020));
    }

    @Test
    public void profileGettersAskTheStore() throws Exception {
        final Answer bound = new Answer();
        // Awaiting one call first lets the SDK bind the store on the main looper before the static
        // profile getters are used.
        IAPManager.getBalance(context, bound);
        bound.await();
        assertEquals("u1", UserProfileManager.getUserID(context));
        assertEquals("Ann Lee", UserProfileManager.getUserName(context));
        assertEquals("ann.png", UserProfileManager.getUserAvatar(context));

        // 2000 lookups over 16 threads must all give the signed-in id.
        final ExecutorService threads = Executors.newFixedThreadPool(16);
        final List<Future<String>> ids = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            ids.add(threads.submit(() -> UserProfileManager.getUserID(context)));
        }
        for (Future<String> id : ids) {
            assertEquals("u1", id.get());
        }
        threads.shutdown();
    }
}
