/*
 * Runs the SDK's calls in the order an app needs them and prints each result. The store is
 * installed first and init records the app id. The licence check is then awaited, and IAP isReady
 * sends the key before any purchase. Profile reads follow their isReady call, and leaderboard
 * reads follow the set call. Every answer is awaited before the next call, so the output appears
 * in call order.
 */
package example;

import android.content.Context;

import com.htc.viveport.Api;
import com.htc.viveport.IAPurchase;
import com.htc.viveport.UserStats;
import com.htc.viveport.internal.UserProfileManager;
import com.htc.viveport.internal.UserStatsManager;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Answer;
import standin.StandInStore;

/**
 * An app using the SDK, run under Robolectric with the stand-in store service installed. It prints
 * what the SDK hands back for each call.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static void show(String call, Answer answer) {
        // Blocks until the SDK answers, so a status is never printed before it is set.
        answer.await();
        System.out.println(call + " -> " + answer.status + " " + answer.result);
    }

    @Test
    public void run() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        StandInStore.install(app, "u-1001", "Ada Lovelace", "ada.png");
        Answer answer;

        answer = new Answer();
        Api.init(app, answer, "example-app");
        show("init", answer);

        final CountDownLatch licensed = new CountDownLatch(1);
        Api.getLicense(app, new Api.LicenseChecker() {
            public void onSuccess(long duration, long startTime, int expCount, boolean isTryAndBuy) {
                System.out.println("licence check -> allowed");
                licensed.countDown();
            }

            public void onFailure(int exceptionCode, String errMsg) {
                System.out.println("licence check -> " + exceptionCode + " " + errMsg);
                licensed.countDown();
            }
        }, "example-app", "example-key");
        // Waits for whichever of onSuccess or onFailure comes first, since both count down.
        Answer.idleUntil(licensed);

        answer = new Answer();
        // isReady goes first among the IAP calls; it sends the app id from init together with this
        // key.
        IAPurchase.isReady(app, answer, "example-key");
        show("IAP isReady", answer);
        answer = new Answer();
        IAPurchase.request(app, answer, "99", "sword");
        show("IAP request", answer);
        // The purchase id comes from the request's reply message, and query looks it up.
        final String purchaseId = new JSONObject(answer.message()).getString("purchase_id");
        answer = new Answer();
        IAPurchase.query(app, answer, purchaseId);
        show("IAP query " + purchaseId, answer);

        final UserProfileManager profile = UserProfileManager.getInstance();
        answer = new Answer();
        // The profile getters below are read only after isReady has been answered.
        profile.isReady(app, answer);
        show("profile isReady", answer);
        System.out.println("profile -> " + profile.getUserID(app) + ", " + profile.getUserName(app) + ", "
                + profile.getUserAvatar(app));

        answer = new Answer();
        UserStatsManager.setLeaderboard(app, answer, "high scores", 4200);
        show("setLeaderboard", answer);
        answer = new Answer();
        // The loop reads the scores this call stored, by index from 0 up to the count.
        UserStatsManager.getLeaderboard(app, answer, "high scores", 0, 9, 0, 0);
        show("getLeaderboard", answer);
        for (int i = 0; i < UserStatsManager.getLeaderboardScoreCount(); i++) {
            final UserStats.RankingItem item = UserStatsManager.getLeaderboardScore(i);
            System.out.println("rank " + item.rank + " -> " + item.name + " (" + item.uid + ") " + item.score);
        }
        // shutdown accepts a null callback, as the tests also show.
        Api.shutdown(null);
    }
}
