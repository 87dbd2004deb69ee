/*
 * Plain data types for user statistics: one leaderboard ranking row and a fixed set of locale
 * constants.
 */
package com.htc.viveport;

public class UserStats {

    /**
     * One entry of a leaderboard's ranking.
     */
    public static class RankingItem {
        public String uid;
        public String name;
        public int score;
        public int rank;
    }

    public enum Locale {
        US,
        DE,
        JP,
        KR,
        RU,
        CN,
        TW,
        FR
    }
}
