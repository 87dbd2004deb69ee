/*
 * Runs the stats manager against StandInStore and waits on each call through Answer. Scores from
 * two users come back ranked, and stats round-trip with only changed values uploaded again. An
 * empty upload answers at once, achievements follow their unlocks across upload and download, and
 * a display name that isn't JSON fails the download.
 */
package com.htc.viveport.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.htc.viveport.Api;
import com.htc.viveport.UserStats;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Answer;
import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class UserStatsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInStore store;

    @Before
    public void install() {
        store = StandInStore.install(context, "u1", "Ann Lee", "ann.png");
        Api.init(context, null, "app");
    }

    /**
     * Both helpers run the main looper until the callback arrives and return its status code.
     */
    private int download() {
        final Answer answer = new Answer();
        UserStatsManager.downloadStats(context, answer);
        return answer.await().status;
    }

    private int upload() {
        final Answer answer = new Answer();
        UserStatsManager.uploadStats(context, answer);
        return answer.await().status;
    }

    @Test
    public void leaderboardRanksTheStoredScores() {
        final Answer ready = new Answer();
        UserStatsManager.isReady(context, ready);
        assertEquals(0, ready.await().status);

        final Answer ann = new Answer();
        UserStatsManager.setLeaderboard(context, ann, "board", 1500);
        assertEquals(0, ann.await().status);
        // StandInStore keys each score by the user signed in when it is posted, so the second user
        // adds a second entry to the same board.
        store.signIn("u2", "Bob Ray", "bob.png");
        final Answer bob = new Answer();
        UserStatsManager.setLeaderboard(context, bob, "board", 2500);
        assertEquals(0, bob.await().status);

        final Answer board = new Answer();
        // The store sorts scores high to low and numbers ranks from 1, so 2500 comes first. It
        // sends back sort_type 0 and the request's data_request_type as data_type.
        UserStatsManager.getLeaderboard(context, board, "board", 0, 9, 0, 1);
        assertEquals(0, board.await().status);
        assertEquals(2, UserStatsManager.getLeaderboardScoreCount());
        assertEquals(0, UserStatsManager.getLeaderboardSortType());
        assertEquals(1, UserStatsManager.getLeaderboardDisplayType());
        final UserStats.RankingItem first = UserStatsManager.getLeaderboardScore(0);
        assertEquals("u2 Bob 2500 1", first.uid + " " + first.name + " " + first.score + " " + first.rank);
        assertEquals("Ann", UserStatsManager.getLeaderboardScore(1).name);
    }

    @Test
    public void statsComeBackAndOnlyChangedOnesAreUploaded() throws Exception {
        UserStatsManager.setStats("kills", 3);
        UserStatsManager.setStats("time", 1.5f);
        assertEquals(0, upload());
        assertEquals(0, download());
        assertEquals(3, UserStatsManager.getStats("kills", 0));
        assertEquals(1.5f, UserStatsManager.getStats("time", 0f), 0f);

        // kills is set to its uploaded value, so only time, changed from 1.5 to 2, should be in
        // the stats array the store last got under id 200004, the id it handles as a stats upload.
        UserStatsManager.setStats("kills", 3);
        UserStatsManager.setStats("time", 2f);
        assertEquals(0, upload());
        final JSONArray sent = new JSONArray(new JSONObject(store.lastContent(200004)).getString("stats"));
        assertEquals(1, sent.length());
        assertEquals("time", sent.getJSONObject(0).getString("stat"));

        UserStatsManager.setStats("time", 3);
        assertEquals(3, UserStatsManager.getStats("time", 0));
    }

    @Test
    public void uploadWithoutStatsAnswersAtOnce() throws Exception {
        // With the manager holding no stats, uploadStats is expected to answer before returning
        // with "stats is empty.", and the store never sees an upload message.
        assertEquals(0, download());
        final Answer answer = new Answer();
        UserStatsManager.uploadStats(context, answer);
        assertTrue(answer.arrived());
        assertEquals("stats is empty.", answer.message());
        assertNull(store.lastContent(200004));
    }

    @Test
    public void achievementsFollowTheirUnlocks() throws Exception {
        store.defineAchievement("win", "{\"en_us\":\"Win\",\"de_de\":\"Sieg\"}", "{\"en_us\":\"Win a game\"}",
                "on.png", "off.png");
        assertEquals(0, download());
        assertFalse(UserStatsManager.getAchievement("win"));
        assertEquals("off.png", UserStatsManager.getAchievementIcon("win"));
        // The JP name and the DE description are both missing, so each is expected to fall back to
        // the en_us text.
        assertEquals("Sieg", UserStatsManager.getAchievementName("win", UserStats.Locale.DE));
        assertEquals("Win", UserStatsManager.getAchievementName("win", UserStats.Locale.JP));
        assertEquals("Win a game", UserStatsManager.getAchievementDescription("win", UserStats.Locale.DE));

        // setAchievement returns 1 and switches the icon at once, but the unlock reaches the store
        // only with the next upload. A stat is set so that upload isn't refused as empty, and the
        // download then brings back the store's unlock time.
        assertEquals(1, UserStatsManager.setAchievement("win"));
        assertEquals("on.png", UserStatsManager.getAchievementIcon("win"));
        UserStatsManager.setStats("games", 1);
        assertEquals(0, upload());
        assertEquals(0, download());
        assertTrue(UserStatsManager.getAchievement("win"));
        assertTrue(UserStatsManager.getAchievementUnlockTime("win") > 0);

        // Clearing resets the unlock time to 0. An achievement the store never defined gives 50007
        // from both calls below.
        assertEquals(1, UserStatsManager.clearAchievement("win"));
        assertEquals(0, UserStatsManager.getAchievementUnlockTime("win"));
        assertEquals(50007, UserStatsManager.setAchievement("lose"));
        assertEquals(50007, UserStatsManager.getAchievementUnlockTime("lose"));
    }

    @Test
    public void unreadableStatsReplyIs50009() throws Exception {
        // The store passes display_name through as plain text, so the downloaded achievement
        // carries a name that isn't JSON, and the test expects status 50009.
        store.defineAchievement("broken", "not json", "{}", "on.png", "off.png");
        assertEquals(50009, download());
    }
}
