/*
 * Checks the profile cache. Once isReady answers 0, the id, name and avatar getters keep the
 * values of that moment, even after the store signs in another user. A later isReady round makes
 * them give the new user. After a failed isReady they ask the store each time.
 */
package com.htc.viveport.internal;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Answer;
import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class UserProfileManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UserProfileManager profile = UserProfileManager.getInstance();

    @Test
    public void readyProfileIsCachedAndAskedForAgainDuringANewRound() throws Exception {
        final StandInStore store = StandInStore.install(context, "u1", "Ann Lee", "ann.png");
        final Answer ready = new Answer();
        profile.isReady(context, ready);
        assertEquals(0, ready.await().status);

        // The getters below still give the first user, so they read what isReady cached rather
        // than asking the store.
        store.signIn("u2", "Bob Ray", "bob.png");
        assertEquals("u1", profile.getUserID(context));
        assertEquals("Ann Lee", profile.getUserName(context));
        assertEquals("ann.png", profile.getUserAvatar(context));

        final String[] id = new String[1];
        final Thread reader = new Thread(() -> id[0] = profile.getUserID(context));
        final Answer again = new Answer();
        // Holding the store's monitor stalls its synchronized send, so the second round can't
        // finish until join(500) lets go. The reader is still expected to give the new id, never
        // the old cached one.
        synchronized (store) {
            profile.isReady(context, again);
            reader.start();
            reader.join(500);
        }
        reader.join();
        assertEquals("u2", id[0]);
        assertEquals(0, again.await().status);
    }

    @Test
    public void failedAnswerLeavesTheGettersAskingTheStore() {
        StandInStore.install(context, "u1", "Ann Lee", null);
        final Answer ready = new Answer();
        profile.isReady(context, ready);
        assertEquals(1, ready.await().status);

        assertEquals("u1", profile.getUserID(context));
        assertEquals("Ann", profile.getUserName(context));
        assertEquals("", profile.getUserAvatar(context));
    }
}
