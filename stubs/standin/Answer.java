/*
 * Part of the stand-in kit: a StatusCallback that keeps what the SDK handed back, and waits for it
 * while running the main looper, as the SDK binds its service there.
 */
package standin;

import android.os.Looper;

import com.htc.viveport.Api;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    /** The "message" of the result. */
    public String message() throws JSONException {
        return new JSONObject(result).getString("message");
    }

    /** Runs the main looper until the latch opens, for five seconds at most. */
    public static void idleUntil(CountDownLatch latch) {
        try {
            for (int i = 0; i < 500 && !latch.await(10, TimeUnit.MILLISECONDS); i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (latch.getCount() > 0) {
            throw new AssertionError("no answer in time");
        }
    }
}
