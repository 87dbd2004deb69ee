/*
 * Part of the stand-in kit: a StatusCallback that keeps what the SDK handed back, and waits for it
 * while running the main looper, as the SDK binds its service there.
 */
package standin;

import android.os.Looper;

import com.htc.viveport.Api;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

public class Answer implements Api.StatusCallback {

    public volatile int status;
    public volatile String result;
    private final CountDownLatch latch = new CountDownLatch(1);

    @Override
    public void onResult(int statusCode, String result) {
        this.status = statusCode;
        this.result = result;
        latch.countDown();
    }

    public boolean arrived() {
        return latch.getCount() == 0;
    }

    /** Waits for the answer. */
    public Answer await() {
        idleUntil(latch);
        return this;
    }

    /** Waits for the store's reply {"statusCode", "message"}, which must arrive with status 0. */
    public JSONObject reply() throws JSONException {
        if (await().status != 0) {
            throw new AssertionError("status " + status + ": " + result);
        }
        return new JSONObject(result);
    }

    /** The "message" of the reply. */
    public String message() throws JSONException {
        return reply().getString("message");
    }

    /** Runs the main looper until the latch opens, for five seconds at most. */
    public static void idleUntil(CountDownLatch latch) {
        idleUntil(() -> latch.getCount() == 0);
    }

    /** Runs the main looper until done holds, for five seconds at most. */
    public static void idleUntil(BooleanSupplier done) {
        try {
            for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                TimeUnit.MILLISECONDS.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("no answer in time");
        }
    }
}
