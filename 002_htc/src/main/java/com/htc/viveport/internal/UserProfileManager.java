/*
 * Fetches the current user's ID, name and avatar by enqueuing Message requests and unwrapping
 * their JSON replies. isReady starts one round of three requests. Each reply passes through a
 * ForwardingCallback and then a RoundCallback into mUserProfileCache, and once all three are in,
 * every queued listener learns whether any of them failed. After a round in which all three
 * succeed, profileIsReady lets the blocking getters answer from the cache. Before that, each
 * public getter sends its own request and waits up to three seconds for a UserProfileCallback to
 * release its latch. The single shared instance holds the cache and the round flags.
 */
package com.htc.viveport.internal;

import android.content.Context;

import com.htc.viveport.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {
    private static final int MSG_GET_USERID = 300000;
    private static final int MSG_GET_USERNAME = 300001;
    private static final int MSG_GET_USERAVATAR_URL = 300002;

    /**
     * Callers waiting on the current round. A call made while a round runs only joins this list,
     * and the list is emptied after all of them are notified.
     */
    private List<Api.StatusCallback> initListeners = new ArrayList<>();
    /**
     * True from the start of a round until its third reply arrives, so a second isReady call does
     * not send duplicate requests.
     */
    private boolean processing = false;
    private boolean profileError = false;
    /**
     * Set only when a round ends with all three statuses zero. While it is false the getters
     * bypass the cache, even if the cache holds values.
     */
    private boolean profileIsReady = false;

    protected HashMap<Key, String> mUserProfileCache = new HashMap<>();

    protected enum Key {
        ID,
        NAME,
        AVATAR
    }

    /**
     * Marked volatile so the double-checked lock in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile UserProfileManager instance = null;

    public static UserProfileManager getInstance() {
        if (instance == null) {
            synchronized (UserProfileManager.class) {
                if (instance == null) {
                    instance = new UserProfileManager();
                }
            }
        }

        return instance;
    }

    /**
     * A null callback is ignored and does not start a round. The caller's callback receives 0 with
     * an empty string if all three replies had status 0, and 1 otherwise.
     */
    public void isReady(final Context context, final Api.StatusCallback callback) {

        if(callback == null)
            return;

        initListeners.add(callback);

        if(processing)
            return;

        processing = true;
        profileError = false;
        profileIsReady = false;

        // The cache is emptied first because the end of the round is detected by it holding
        // exactly three entries, one per Key. Until then the getters ask the store.
        mUserProfileCache.clear();
        getUserID(context,new RoundCallback(Key.ID));
        getUserName(context,new RoundCallback(Key.NAME));
        getUserAvatar(context,new RoundCallback(Key.AVATAR));
    }

    /**
     * Stores one reply under its key. The third reply to arrive ends the round, whichever key it
     * belongs to. For example, ID with status 0, NAME with status 1 and AVATAR with status 0 set
     * profileError, so listeners get 1 and profileIsReady stays false.
     */
    private class RoundCallback implements Api.StatusCallback {
        private Key key;

        RoundCallback(Key key) {
            this.key = key;

        }

        @Override
        public void onResult(int statusCode, String result) {

            synchronized (UserProfileManager.class){
                mUserProfileCache.put(key,result);

                if(statusCode != 0)
                    profileError = true;

                if(mUserProfileCache.size()==3){
                    profileIsReady = !profileError;
                    for(Api.StatusCallback callback: initListeners){
                        callback.onResult(profileError?1:0,"");
                    }
                    initListeners.clear();
                    processing = false;
                }
            }
        }
    }

    /**
     * Backs the blocking getters. The message field becomes the result only when both the
     * transport status and the statusCode inside the JSON reply are 0; otherwise the result stays
     * empty. The latch is counted down in every case, so the waiting getter wakes without sitting
     * out its full timeout.
     */
    private class UserProfileCallback implements Api.StatusCallback {
        private int mStatusCode = -1;
        private String mResult = "";
        CountDownLatch mCountDownLatch;

        UserProfileCallback(CountDownLatch countDownLatch){
            mCountDownLatch = countDownLatch;
        }

        @Override
        public void onResult(int statusCode, String result) {
            mStatusCode = statusCode;

            if(mStatusCode == 0){
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    statusCode = jsonObject.getInt("statusCode");

                    if(statusCode == 0){
                        mResult = jsonObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            mCountDownLatch.countDown();
        }

        int getStatusCode(){
            return mStatusCode;
        }
        String getResult(){
            return mResult;
        }
    }

    /**
     * Unwraps a reply for the round. On a zero transport status the JSON statusCode replaces it,
     * and on success the message field replaces the raw reply. A reply that fails to parse is
     * forwarded with status 0 and its raw text.
     */
    private class ForwardingCallback implements Api.StatusCallback {

        private Api.StatusCallback mCallback;

        ForwardingCallback(Api.StatusCallback cb){
            mCallback = cb;
        }

        @Override
        public void onResult(int statusCode, String result) {


            String ret = result;

            if(statusCode == 0){
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    statusCode = jsonObject.getInt("statusCode");

                    if(statusCode == 0){
                        ret = jsonObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mCallback != null) {
                mCallback.onResult(statusCode, ret);
            }
        }

    }

    /**
     * Returns the cached ID after a good round. Otherwise it blocks the calling thread for up to
     * three seconds on a fresh request, and on timeout or failure the result is the empty string,
     * because UserProfileCallback fills it only on success.
     */
    public String getUserID(final Context context) {
        if(profileIsReady){
            return mUserProfileCache.get(Key.ID);
        }

        CountDownLatch signal = new CountDownLatch(1);
        UserProfileCallback userProfileCallback = new UserProfileCallback(signal);
        Message.create()
                .setId(MSG_GET_USERID)
                .setStatusCallback(userProfileCallback)
                .enqueue(context);

        try {
            // The boolean that tells whether the latch reached zero is ignored. A reply arriving
            // after the timeout no longer changes the returned value.
            signal.await(3L,TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        }

        return userProfileCallback.getResult();
    }

    /**
     * Round variant with no waiting; the reply goes through ForwardingCallback to the given
     * RoundCallback.
     */
    private void getUserID(final Context context, final Api.StatusCallback callback) {

        ForwardingCallback userProfileCallback = new ForwardingCallback(callback);
        Message.create()
                .setId(MSG_GET_USERID)
                .setStatusCallback(userProfileCallback)
                .enqueue(context);
    }

    public String getUserName(final Context context) {
        if(profileIsReady){
            return mUserProfileCache.get(Key.NAME);
        }

        CountDownLatch signal = new CountDownLatch(1);
        UserProfileCallback userProfileCallback = new UserProfileCallback(signal);

        Message.create()
                .setId(MSG_GET_USERNAME)
                .setStatusCallback(userProfileCallback)
                .enqueue(context);
        try {
            signal.await(3L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // Only this uncached path passes the reply through Utils.getFirstName. The cached NAME
        // value is returned as ForwardingCallback stored it.
        return Utils.getFirstName(userProfileCallback.getResult());
    }


    private void getUserName(final Context context, final Api.StatusCallback callback) {

        ForwardingCallback userProfileCallback = new ForwardingCallback(callback);

        Message.create()
                .setId(MSG_GET_USERNAME)
                .setStatusCallback(userProfileCallback)
                .enqueue(context);
    }

    /**
     * Same cached-or-blocking pattern as getUserID, using the avatar URL message.
     */
    public String getUserAvatar(final Context context) {
        if(profileIsReady){
            return mUserProfileCache.get(Key.AVATAR);
        }

        CountDownLatch signal = new CountDownLatch(1);
        UserProfileCallback userProfileCallback = new UserProfileCallback(signal);

        Message.create()
                .setId(MSG_GET_USERAVATAR_URL)
                .setStatusCallback(userProfileCallback)
                .enqueue(context);

        try {
            signal.await(3L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return userProfileCallback.getResult();
    }

    private void getUserAvatar(final Context context, final Api.StatusCallback callback) {

        ForwardingCallback userProfileCallback = new ForwardingCallback(callback);

        Message.create()
                .setId(MSG_GET_USERAVATAR_URL)
                .setStatusCallback(userProfileCallback)
                .enqueue(context);
    }
}
