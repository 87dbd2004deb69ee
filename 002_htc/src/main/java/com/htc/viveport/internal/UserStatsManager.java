/*
 * Keeps a process-wide static copy of the app's stats, achievements and latest leaderboard page,
 * and exchanges them with the service through Message requests tagged with the app ID from
 * Identity. downloadStats replaces the stats and merges in achievements from the reply. getStats
 * and setStats then read and change the local copy, and setStats marks changed stats dirty.
 * uploadStats sends the dirty stats together with every achievement's unlock flag. getLeaderboard
 * stores the ranking rows and meta that the leaderboard getters later read. Most reply callbacks
 * unwrap the service's JSON envelope, whose statusCode replaces the transport status, before
 * calling the caller's callback.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.viveport.Api;
import com.htc.viveport.UserStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatsManager {

    private static final String TAG = UserStatsManager.class.getSimpleName();
    private static final int MSG_USERSTATS_ISREADY = 200000;
    private static final int MSG_GET_LEADERBOARD = 200001;
    private static final int MSG_SET_LEADERBOARD = 200002;
    private static final int MSG_GET_STATS = 200003;
    private static final int MSG_SET_STATS = 200004;
    private static final int MSG_POST_ACH = 200005;
    /**
     * Return codes of the achievement setters: SUCCESS when the api name is loaded, GET_DATA_ERROR
     * when it is not.
     */
    static final int GET_DATA_ERROR = 50007;
    static final int SUCCESS = 1;


    private static final String APPID = "app_id";
    private static final String LEADERBOARD_NAME = "leaderboard_name";
    private static final String START = "start";
    private static final String END = "end";
    private static final String SCORE = "score";
    /**
     * Public request keys for the leaderboard time range and data type.
     */
    public static final String TIME_RANGE = "time_range";
    public static final String DATA_REQUEST_TYPE = "data_request_type";
    private static final String STATS = "stats";
    private static final String ACHIEVEMENTS = "achievements";


    /**
     * Leaderboard state, replaced only when a GetLeaderboardCallback reply succeeds; a failed
     * reply leaves the previous page in place. rankingData stays null until the first success.
     */
    static ArrayList<UserStats.RankingItem> rankingData;
    private static int leaderboardCount;
    private static int sortType;
    private static int displayType;

    /**
     * Stat values are kept as the strings the service sent. myStatsDirty holds a flag for each key
     * of myStats: false after a download, true after a local change.
     */
    private static HashMap<String, String> myStats = new HashMap<>();
    /**
     * Achievements keyed by api_name. Downloads add or overwrite entries but never remove them.
     */
    private static HashMap<String, Achievement> myAchievement = new HashMap<>();
    private static HashMap<String, Boolean> myStatsDirty = new HashMap<>();

    /**
     * Maps the service's locale keys to UserStats.Locale. A key not listed maps to null.
     */
    private static final Map<String, UserStats.Locale> myLangMap;

    static {
        Map<String, UserStats.Locale> aMap = new HashMap<>();
        aMap.put("en_us", UserStats.Locale.US);
        aMap.put("de_de", UserStats.Locale.DE);
        aMap.put("ja_jp", UserStats.Locale.JP);
        aMap.put("ko_kr", UserStats.Locale.KR);
        aMap.put("ru_ru", UserStats.Locale.RU);
        aMap.put("zh_cn", UserStats.Locale.CN);
        aMap.put("zh_tw", UserStats.Locale.TW);
        aMap.put("fr_fr", UserStats.Locale.FR);
        myLangMap = Collections.unmodifiableMap(aMap);
    }

    private static class Achievement {

        String achievementId;
        String apiName;
        HashMap<UserStats.Locale, String> displayNames = new HashMap<UserStats.Locale, String>();
        HashMap<UserStats.Locale, String> descriptions = new HashMap<UserStats.Locale, String>();
        Boolean isAchieved;
        String achievedIcon;
        String unachievedIcon;
        int achievedTimes;

        /**
         * A missing required field throws JSONException. display_name and description are strings
         * that hold JSON objects keyed by locale. A bad description is skipped, leaving
         * descriptions empty or partial, while a bad display_name throws to the caller. A locale
         * key that is not listed is stored under a null Locale, so several such keys overwrite one
         * another.
         */
        public Achievement(JSONObject json) throws JSONException {
            achievementId = json.getString("achievement_id");
            apiName = json.getString("api_name");
            isAchieved = json.getBoolean("is_achieved");
            achievedTimes = json.getInt("achieved_times");
            achievedIcon = json.getString("achieved_icon");
            unachievedIcon = json.getString("unachieved_icon");

            if (json.has("display_name")) {
                JSONObject dispName = new JSONObject(json.getString("display_name"));
                Iterator<String> keys = dispName.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    displayNames.put(myLangMap.get(key), dispName.getString(key));
                }
            }

            if (json.has("description")) {
                try {
                    JSONObject dispDescription = new JSONObject(json.getString("description"));
                    Iterator<String> dKeys = dispDescription.keys();
                    while (dKeys.hasNext()) {
                        String dKey = dKeys.next();
                        descriptions.put(myLangMap.get(dKey), dispDescription.getString(dKey));
                    }
                } catch (JSONException e) {
                }
            }
        }

        /**
         * Builds an entry from separate values, with no display names or descriptions.
         */
        public Achievement(String achievementId, String name, Boolean isAchieved,
                           int achievedTimes, String achievedIcon, String unachievedIcon) {
            this.achievementId = achievementId;
            this.apiName = name;
            this.isAchieved = isAchieved;
            this.achievedTimes = achievedTimes;
            this.achievedIcon = achievedIcon;
            this.unachievedIcon = unachievedIcon;
        }
    }

    /**
     * Passes the raw reply to the caller's callback without unwrapping it.
     */
    public static void isReady(Context context, Api.StatusCallback callback) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(APPID, Identity.getInstance().getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
                .setId(MSG_USERSTATS_ISREADY)
                .setContent(jsonData.toString())
                .setStatusCallback(callback)
                .enqueue(context);
    }

    /**
     * start and end bound the rows requested, range is sent as time_range and dataType as
     * data_request_type. The reply is parsed into the static leaderboard fields before the
     * caller's callback runs.
     */
    public static void getLeaderboard(Context context, Api.StatusCallback callback,
                                      String leaderboardName, int start, int end, int range, int dataType) {
        //call server and get result
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(APPID, Identity.getInstance().getAppId())
                    .put(LEADERBOARD_NAME, leaderboardName)
                    .put(START, start)
                    .put(END, end)
                    .put(TIME_RANGE, range)
                    .put(DATA_REQUEST_TYPE, dataType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GetLeaderboardCallback getLeaderboardCallback = new GetLeaderboardCallback(callback);
        Message.create()
                .setId(MSG_GET_LEADERBOARD)
                .setContent(jsonData.toString())
                .setStatusCallback(getLeaderboardCallback)
                .enqueue(context);
    }

    private static class GetLeaderboardCallback implements Api.StatusCallback {
        private int mStatusCode = -1;
        private String mResult = "";
        private Api.StatusCallback mCallback;

        GetLeaderboardCallback(Api.StatusCallback callback) {
            mCallback = callback;
        }

        /**
         * The caller gets the unwrapped statusCode but the raw reply text, not the message field.
         * A parse error after statusCode was read passes that code on.
         */
        @Override
        public void onResult(int statusCode, String result) {
            mStatusCode = statusCode;

            if (mStatusCode == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    mStatusCode = jsonObject.getInt("statusCode");

                    if (mStatusCode == 0) {

                        String jsonString = jsonObject.getString("message");
                        JSONObject leaderboardjsonObject = new JSONObject(jsonString);
                        JSONArray ranking = leaderboardjsonObject.getJSONArray("ranking");
                        JSONObject meta = leaderboardjsonObject.getJSONObject("meta");

                        sortType = meta.getInt("sort_type");
                        displayType = meta.getInt("data_type");
                        // The number of rows in this reply, not the size of the whole board.
                        leaderboardCount = ranking.length();
                        // A fresh list is assigned before the loop, so a row that fails to parse
                        // leaves rankingData holding only the rows before it.
                        rankingData = new ArrayList<>();

                        for (int i = 0; i < ranking.length(); i++) {

                            UserStats.RankingItem rankingItem = new UserStats.RankingItem();

                            rankingItem.uid = ranking.getJSONObject(i).getString("uid");
                            rankingItem.name = Utils.getFirstName(ranking.getJSONObject(i).getString("name"));
                            rankingItem.score = ranking.getJSONObject(i).getInt("value");
                            rankingItem.rank = ranking.getJSONObject(i).getInt("rank");
                            rankingData.add(rankingItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mCallback != null) {
                mCallback.onResult(mStatusCode, result);
            }
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    /**
     * Passes the unwrapped statusCode along with the raw reply. If the reply cannot be parsed, the
     * transport status 0 is kept.
     */
    private static class SetLeaderboardCallback implements Api.StatusCallback {
        private int mStatusCode = -1;
        private String mResult = "";
        private Api.StatusCallback mCallback;

        SetLeaderboardCallback(Api.StatusCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResult(int statusCode, String result) {
            mStatusCode = statusCode;

            if (mStatusCode == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    mStatusCode = jsonObject.getInt("statusCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mCallback != null) {
                mCallback.onResult(mStatusCode, result);
            }
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    public static void setLeaderboard(Context context, Api.StatusCallback callback,
                                      String leaderboardName, int score) {

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(APPID, Identity.getInstance().getAppId())
                    .put(LEADERBOARD_NAME, leaderboardName)
                    .put(SCORE, String.valueOf(score));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SetLeaderboardCallback setLeaderboardCallback = new SetLeaderboardCallback(callback);
        Message.create()
                .setId(MSG_SET_LEADERBOARD)
                .setContent(jsonData.toString())
                .setStatusCallback(setLeaderboardCallback)
                .enqueue(context);
    }

    /**
     * Reads the last downloaded page. The index must be below getLeaderboardScoreCount, and before
     * any successful getLeaderboard, rankingData is null.
     */
    public static UserStats.RankingItem getLeaderboardScore(int index) {
        return rankingData.get(index);
    }

    public static int getLeaderboardSortType() {
        return sortType;
    }

    public static int getLeaderboardDisplayType() {
        return displayType;
    }

    public static int getLeaderboardScoreCount() {
        return leaderboardCount;
    }

    public static void downloadStats(Context context, Api.StatusCallback callback) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(APPID, Identity.getInstance().getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GetStatsCallback getStatsCallback = new GetStatsCallback(callback);
        Message.create()
                .setId(MSG_GET_STATS)
                .setContent(jsonData.toString())
                .setStatusCallback(getStatsCallback)
                .enqueue(context);
    }

    private static class GetStatsCallback implements Api.StatusCallback {

        private int mStatusCode = -1;
        private String mResult = "";
        private Api.StatusCallback mCallback;

        GetStatsCallback(Api.StatusCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "GetStatsCallback statusCode:" + statusCode + ", result:" + result);
            // Local stats are wiped before the reply is checked, so even a failed download leaves
            // getStats returning defaults, while achievements are kept. The status starts at -1
            // and stays there when the transport status is non-zero, and the raw reply is then
            // passed on.
            mStatusCode = -1;
            myStats.clear();
            myStatsDirty.clear();
            if (statusCode == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    mStatusCode = jsonObject.getInt("statusCode");

                    // Any non-negative statusCode is treated as carrying data. A negative one
                    // sends the message field to the caller instead of the raw reply.
                    if (mStatusCode >= 0) {
                        String msg = jsonObject.getString("message");
                        if (!TextUtils.isEmpty(msg)) {
                            JSONObject messageObject = new JSONObject(msg);
                            if (messageObject.has("stats")) {
                                JSONObject stats = messageObject.getJSONObject("stats");
                                // Stats sit under stats.success.stats. Each entry's name and value
                                // are read as strings and marked clean.
                                JSONObject statsJsonObject = stats.getJSONObject("success");
                                JSONArray statsArray = statsJsonObject.getJSONArray("stats");
                                for (int i = 0; i < statsArray.length(); ++i) {
                                    Log.d(TAG, "stat name:" + statsArray.getJSONObject(i).getString("stat"));
                                    Log.d(TAG, "stat value:" + statsArray.getJSONObject(i).getString("value"));
                                    myStats.put(statsArray.getJSONObject(i).getString("stat"),
                                            statsArray.getJSONObject(i).getString("value"));
                                    myStatsDirty.put(statsArray.getJSONObject(i).getString("stat"), false);
                                }
                            }
                            if (messageObject.has("achievement")) {
                                JSONObject achievement = messageObject.getJSONObject("achievement");
                                JSONArray achievements = achievement.getJSONArray("achievements");
                                for (int i = 0; i < achievements.length(); ++i) {
                                    myAchievement.put(achievements.getJSONObject(i).getString("api_name"),
                                            new Achievement(achievements.getJSONObject(i)));
                                }
                            }
                        } else {
                            // An empty message is passed to the caller as the empty result.
                            result = jsonObject.getString("message");
                        }
                    } else {
                        result = jsonObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse error, including one thrown by Achievement, reports 50009 with the
                    // exception text. Entries stored before the error remain.
                    mStatusCode = 50009;
                    result = "e:" + e.getMessage();
                }
            }
            // mCallback is called without a null check, so downloadStats needs a non-null
            // callback.
            mCallback.onResult(mStatusCode, result);
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    /**
     * Unwraps the service statusCode. A reply that cannot be parsed after a zero transport status
     * reports 50012 with the exception text instead.
     */
    private static class UploadStatsCallback implements Api.StatusCallback {
        private int mStatusCode = -1;
        private String mResult = "";
        private Api.StatusCallback mCallback;

        UploadStatsCallback(Api.StatusCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "UploadStatsCallback statusCode:" + statusCode + ", result:" + result);
            mStatusCode = statusCode;
            if (mStatusCode == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    mStatusCode = jsonObject.getInt("statusCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallback.onResult(50012, "e:" + e.getMessage());
                    return;
                }
            }
            mCallback.onResult(mStatusCode, result);
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    /**
     * Returns defaultValue when the stat was never downloaded or set, or when its stored text is
     * not a number.
     */
    public static float getStats(String statsName, float defaultValue) {
        if (myStats.containsKey(statsName)) {
            try {
                return Float.parseFloat(myStats.get(statsName));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static int getStats(String statsName, int defaultValue) {
        if (myStats.containsKey(statsName)) {
            try {
                // The stored text is parsed as a float and truncated toward zero: "7.9" gives 7
                // and "-2.5" gives -2.
                return (int) Float.parseFloat(myStats.get(statsName));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * The stat is marked for upload only if it is new or its value differs from the stored string
     * parsed as a number, which may be decimal.
     */
    public static void setStats(String statsName, int value) {
        if (myStats.containsKey(statsName)) {
            // Parsing as double lets an int be compared with a stored decimal: stored "5.0" and
            // value 5 are equal, while stored "5.5" and 5 differ. Stored text that is not numeric
            // makes parseDouble throw to the caller.
            double oldValue = Double.parseDouble(myStats.get(statsName));
            if (oldValue != value) {
                myStats.put(statsName, String.valueOf(value));
                myStatsDirty.put(statsName, true);
            }
        } else {
            myStats.put(statsName, String.valueOf(value));
            myStatsDirty.put(statsName, true);
        }
    }

    /**
     * Compares as floats: stored "3" and value 3.0f are equal, so nothing is marked. A new value
     * is stored through String.valueOf, so 3.0f becomes "3.0". Stored text that is not numeric
     * makes parseFloat throw to the caller.
     */
    public static void setStats(String statsName, float value) {
        if (myStats.containsKey(statsName)) {
            float oldValue = Float.parseFloat(myStats.get(statsName));
            if (oldValue != value) {
                myStats.put(statsName, String.valueOf(value));
                myStatsDirty.put(statsName, true);
            }
        } else {
            myStats.put(statsName, String.valueOf(value));
            myStatsDirty.put(statsName, true);
        }
    }

    /**
     * With no stats loaded or set, the callback gets status 0 and a locally built JSON reply at
     * once, nothing is sent, and achievement changes are not uploaded. callback must be non-null
     * on this path.
     */
    public static void uploadStats(Context context, Api.StatusCallback callback) {
        if (myStats.size() == 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("statusCode", 0);
                jsonObject.put("message", "stats is empty.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onResult(0, jsonObject.toString());
            return;
        }

        JSONArray stats = new JSONArray();
        Iterator<String> keys = myStats.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject jsonObject;
            // Clean stats are left out, so an upload after a download with no changes sends an
            // empty stats array. The dirty flag is read for every stats key, so both maps must
            // share their keys.
            if (myStatsDirty.get(key)) {
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("stat", key);
                    jsonObject.put("value", myStats.get(key));
                    stats.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every known achievement is sent with its current unlock flag, changed or not.
        // achievedTimes is not sent.
        JSONArray achievements = new JSONArray();
        keys = myAchievement.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("api_name", key);
                jsonObject.put("unlock", myAchievement.get(key).isAchieved);
                achievements.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(APPID, Identity.getInstance().getAppId());
            // Both arrays are embedded as JSON text strings inside the request, not as nested
            // arrays.
            jsonData.put(STATS, stats.toString());
            jsonData.put(ACHIEVEMENTS, achievements.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UploadStatsCallback uploadStatsCallback = new UploadStatsCallback(callback);
        Message.create()
                .setId(MSG_SET_STATS)
                .setContent(jsonData.toString())
                .setStatusCallback(uploadStatsCallback)
                .enqueue(context);
    }

    /**
     * Reads only the local copy; an unknown name reads as not achieved.
     */
    public static boolean getAchievement(String apiName) {
        if (myAchievement.containsKey(apiName)) {
            return myAchievement.get(apiName).isAchieved;
        }
        return false;
    }

    /**
     * Changes only the local flag. The service sees it on the next uploadStats.
     */
    public static int setAchievement(String apiName) {
        if (myAchievement.containsKey(apiName)) {
            myAchievement.get(apiName).isAchieved = true;
            return SUCCESS;
        }
        return GET_DATA_ERROR;
    }

    /**
     * Also zeroes the local unlock count, which uploadStats does not send.
     */
    public static int clearAchievement(String apiName) {
        if (myAchievement.containsKey(apiName)) {
            myAchievement.get(apiName).isAchieved = false;
            myAchievement.get(apiName).achievedTimes = 0;
            return SUCCESS;
        }
        return GET_DATA_ERROR;
    }

    /**
     * Returns GET_DATA_ERROR (50007) for a name that is not loaded.
     */
    public static int getAchievementUnlockTime(String apiName) {
        if (myAchievement.containsKey(apiName)) {
            return myAchievement.get(apiName).achievedTimes;
        }
        return GET_DATA_ERROR;
    }

    /**
     * Falls back to the US name when the requested locale is missing. If US is missing too, the
     * map lookup returns null. An unknown api name gives the empty string.
     */
    public static String getAchievementName(String apiName, UserStats.Locale locale) {
        UserStats.Locale lang = UserStats.Locale.US;

        if (!myAchievement.containsKey(apiName))
            return "";

        if (myAchievement.get(apiName).displayNames.containsKey(locale)) {
            lang = locale;
        }
        return myAchievement.get(apiName).displayNames.get(lang);
    }

    /**
     * An achievement with no descriptions gives the empty string. Otherwise the same US fallback
     * as getAchievementName applies, which can also return null.
     */
    public static String getAchievementDescription(String apiName, UserStats.Locale locale) {
        UserStats.Locale lang = UserStats.Locale.US;

        if (!myAchievement.containsKey(apiName))
            return "";
        if (myAchievement.get(apiName).descriptions.size() == 0)
            return "";
        if (myAchievement.get(apiName).descriptions.containsKey(locale)) {
            lang = locale;
        }
        return myAchievement.get(apiName).descriptions.get(lang);
    }

    /**
     * The icon follows the current local flag, so setAchievement and clearAchievement change it at
     * once.
     */
    public static String getAchievementIcon(String apiName) {
        if (!myAchievement.containsKey(apiName))
            return "";
        Achievement achievement = myAchievement.get(apiName);

        return achievement.isAchieved ? achievement.achievedIcon : achievement.unachievedIcon;
    }
}
