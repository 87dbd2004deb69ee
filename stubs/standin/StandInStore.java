/*
 * Stand-in for the store's service app (billing, sign-in, game stats and licence server), which
 * can't be had here. It is an in-memory Channel.Stub that answers each SDK message from what it
 * was sent and what it stores. install() registers it under Robolectric as the package and service
 * that Message's processor binds. Purchases and subscriptions stay unpaid unless a test calls
 * setPaid; licence and install checks always refuse.
 */
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import com.htc.viveport.internal.Channel;
import com.htc.viveport.internal.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * send records each message's content by id and parses that content as JSON when it starts with a
 * brace, or uses an empty object otherwise. It then wraps answer's own {"statusCode", "message"}
 * object as a string under "result", with an outer statusCode of 0, so an outer 1 with an empty
 * result comes only from a JSONException. answer picks the reply by message id. All data lives in
 * one shared instance, which install empties on each call while nextId keeps counting, so ids made
 * by newItem and defineAchievement stay distinct across tests.
 */
public class StandInStore extends Channel.Stub {

    public static final String PACKAGE = "com.htc.vpc";
    public static final String SERVICE = "com.htc.store.sdk.ViveportService";

    private static StandInStore sInstance;

    private final Map<Integer, String> lastContent = new HashMap<>();
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private final Map<String, JSONObject> subscriptions = new HashMap<>();
    private final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private final Map<String, String> stats = new LinkedHashMap<>();
    private final Map<String, JSONObject> achievements = new LinkedHashMap<>();
    private String userId, userName, userAvatar;
    private String balance = "0";
    private int nextId = 1;

    /**
     * Installs the stand-in, empty, with its signed-in user (a null value is one it can't give).
     * The instance is process-wide, as the SDK's message processor keeps the first binding it gets.
     */
    public static synchronized StandInStore install(Context context, String userId, String userName,
                                                    String userAvatar) {
        if (sInstance == null) {
            sInstance = new StandInStore();
        }
        synchronized (sInstance) {
            sInstance.lastContent.clear();
            sInstance.purchases.clear();
            sInstance.subscriptions.clear();
            sInstance.scores.clear();
            sInstance.stats.clear();
            sInstance.achievements.clear();
            sInstance.balance = "0";
        }
        sInstance.signIn(userId, userName, userAvatar);
        final ComponentName component = new ComponentName(PACKAGE, SERVICE);
        final ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        final ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = SERVICE;
        service.applicationInfo = app;
        final PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = app;
        final ShadowPackageManager packageManager = Shadows.shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        packageManager.addOrUpdateService(service);
        packageManager.addIntentFilterForService(component, new IntentFilter(Config.getSendSdkMessageActionName()));
        Shadows.shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindService(component, sInstance);
        return sInstance;
    }

    /** Signs another user in, keeping what is stored. */
    public synchronized void signIn(String userId, String userName, String userAvatar) {
        this.userId = userId;
        this.userName = userName;
        this.userAvatar = userAvatar;
    }

    /** Defines an achievement; names and descriptions are JSON objects keyed by locale (en_us, ...). */
    public synchronized void defineAchievement(String apiName, String displayNames, String descriptions,
                                               String achievedIcon, String unachievedIcon) throws JSONException {
        if (!achievements.containsKey(apiName)) {
            achievements.put(apiName, new JSONObject().put("achievement_id", "a" + nextId++)
                    .put("api_name", apiName).put("is_achieved", false).put("achieved_times", 0)
                    .put("achieved_icon", achievedIcon).put("unachieved_icon", unachievedIcon)
                    .put("display_name", displayNames).put("description", descriptions));
        }
    }

    /** Marks a purchase or subscription paid: only a test's own call does this. */
    public synchronized void setPaid(String id) throws JSONException {
        final JSONObject item = purchases.containsKey(id) ? purchases.get(id) : subscriptions.get(id);
        item.put("status", "paid");
    }

    public synchronized void setBalance(String balance) {
        this.balance = balance;
    }

    /** The content of the last message sent under this id. */
    public synchronized String lastContent(int id) {
        return lastContent.get(id);
    }

    @Override
    public synchronized String send(int id, String content) {
        lastContent.put(id, content);
        try {
            final JSONObject in = content != null && content.startsWith("{") ? new JSONObject(content) : new JSONObject();
            return new JSONObject().put("statusCode", 0).put("result", answer(id, content, in).toString()).toString();
        } catch (JSONException e) {
            return "{\"statusCode\":1,\"result\":\"\"}";
        }
    }

    private JSONObject answer(int id, String content, JSONObject in) throws JSONException {
        switch (id) {
        case 141:
            return reply(-1, new JSONObject().put("app_id", in.optString("app_id"))
                    .put("code", -1).put("message", "not owner").toString()).put("signature", "");
        case 143:
            return reply(43200, new JSONObject().put("code", 43200)
                    .put("message", "no permission, not owner").toString());
        case 144:
            return reply(1, "not installed: " + in.optString("app_id"));
        case 100000:
        case 200000:
            return reply(0, "ready: " + in.optString("app_id"));
        case 100002:
            return reply(0, newItem(purchases, "purchase_id", in).toString());
        case 100032:
        case 100036:
            return reply(0, newItem(subscriptions, "subscription_id", in).toString());
        case 100001:
            return find(purchases, in.optString("purchase_id"), false);
        case 100005:
            return find(purchases, in.optString("purchase_id"), true);
        case 100031:
            return find(subscriptions, in.optString("subscription_id"), false);
        case 100035:
            return find(subscriptions, in.optString("subscription_id"), true);
        case 100034:
            final JSONObject subscription = subscriptions.get(in.optString("subscription_id"));
            if (subscription == null) {
                return reply(404, "unknown subscription");
            }
            return reply(0, subscription.put("status", "canceled").toString());
        case 100038:
            return list(in);
        case 100011:
            return reply(0, new JSONObject().put("balance", balance).toString());
        case 100020:
        case 100500:
        case 100504:
        case 100505:
        case 100506:
            return reply(0, content);
        case 300000:
            return profile(userId);
        case 300001:
            return profile(userName);
        case 300002:
            return profile(userAvatar);
        case 200002:
            Map<String, Integer> board = scores.get(in.optString("leaderboard_name"));
            if (board == null) {
                board = new LinkedHashMap<>();
                scores.put(in.optString("leaderboard_name"), board);
            }
            board.put(userId + "\n" + userName, Integer.parseInt(in.getString("score")));
            return reply(0, "score stored");
        case 200001:
            return ranking(in);
        case 200004:
            return upload(in);
        case 200003:
            return download();
        default:
            return reply(400, "unknown message id " + id);
        }
    }

    private static JSONObject reply(int statusCode, String message) throws JSONException {
        return new JSONObject().put("statusCode", statusCode).put("message", message);
    }

    private static JSONObject profile(String value) throws JSONException {
        return value == null ? reply(401, "not signed in") : reply(0, value);
    }

    private JSONObject newItem(Map<String, JSONObject> items, String idName, JSONObject in) throws JSONException {
        final JSONObject item = new JSONObject(in.toString());
        item.remove("app_key");
        item.put(idName, idName.substring(0, 1) + nextId++).put("status", "unpaid");
        items.put(item.getString(idName), item);
        return item;
    }

    private static JSONObject find(Map<String, JSONObject> items, String id, boolean mustBePaid) throws JSONException {
        final JSONObject item = items.get(id);
        if (item == null) {
            return reply(404, "unknown id " + id);
        }
        if (mustBePaid && !"paid".equals(item.getString("status"))) {
            return reply(402, "unpaid: " + id);
        }
        return reply(0, item.toString());
    }

    private JSONObject list(JSONObject in) throws JSONException {
        final int start = Integer.parseInt(in.optString("start", "0"));
        final int size = Integer.parseInt(in.optString("size", "0"));
        final JSONArray found = new JSONArray();
        int index = 0;
        for (JSONObject item : purchases.values()) {
            if (item.getString("status").equals(in.optString("status"))) {
                if (index >= start && found.length() < size) {
                    found.put(item);
                }
                index++;
            }
        }
        return reply(0, new JSONObject().put("total", index).put("purchases", found).toString());
    }

    private JSONObject ranking(JSONObject in) throws JSONException {
        final Map<String, Integer> board = scores.get(in.optString("leaderboard_name"));
        final List<Map.Entry<String, Integer>> entries = new ArrayList<>();
        if (board != null) {
            entries.addAll(board.entrySet());
        }
        entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        final JSONArray ranking = new JSONArray();
        for (int i = in.optInt("start"); i <= in.optInt("end") && i < entries.size(); i++) {
            final String[] user = entries.get(i).getKey().split("\n", 2);
            ranking.put(new JSONObject().put("uid", user[0]).put("name", user[1])
                    .put("value", entries.get(i).getValue()).put("rank", i + 1));
        }
        final JSONObject meta = new JSONObject().put("sort_type", 0).put("data_type", in.optInt("data_request_type"));
        return reply(0, new JSONObject().put("ranking", ranking).put("meta", meta).toString());
    }

    private JSONObject upload(JSONObject in) throws JSONException {
        final JSONArray sent = new JSONArray(in.optString("stats", "[]"));
        for (int i = 0; i < sent.length(); i++) {
            stats.put(sent.getJSONObject(i).getString("stat"), sent.getJSONObject(i).getString("value"));
        }
        final JSONArray unlocks = new JSONArray(in.optString("achievements", "[]"));
        for (int i = 0; i < unlocks.length(); i++) {
            final JSONObject achievement = achievements.get(unlocks.getJSONObject(i).getString("api_name"));
            final boolean unlock = unlocks.getJSONObject(i).getBoolean("unlock");
            if (achievement != null && unlock != achievement.getBoolean("is_achieved")) {
                achievement.put("is_achieved", unlock)
                        .put("achieved_times", unlock ? (int) (System.currentTimeMillis() / 1000) : 0);
            }
        }
        return reply(0, "stored " + sent.length() + " stats");
    }

    private JSONObject download() throws JSONException {
        final JSONArray statList = new JSONArray();
        for (Map.Entry<String, String> stat : stats.entrySet()) {
            statList.put(new JSONObject().put("stat", stat.getKey()).put("value", stat.getValue()));
        }
        final JSONObject message = new JSONObject()
                .put("stats", new JSONObject().put("success", new JSONObject().put("stats", statList)))
                .put("achievement", new JSONObject().put("achievements", new JSONArray(achievements.values())));
        return reply(0, message.toString());
    }
}
