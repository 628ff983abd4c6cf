/*
 * Keeps the last fetched news array as a JSON string under "news" and the ids marked read as a
 * string set under "read", both in the private preferences "news-cache". save counts the ids that
 * are new against the previous array before replacing it. getUnreadCount compares the current ids
 * with the read set.
 */
package shdd.android.components.news.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the last news list fetched and the ids of the news the user has read.
 */
public class NewsCacheProvider {
    private final SharedPreferences prefs;

    public NewsCacheProvider(Context context) {
        prefs = context.getSharedPreferences("news-cache", Context.MODE_PRIVATE);
    }

    /**
     * Stores the list and returns how many of its news were not in the previous one.
     */
    public int save(JSONArray news) throws JSONException {
        // Before the first save the stored value is "[]", so every id counts as fresh.
        final Set<String> known = ids(prefs.getString("news", "[]"));
        int fresh = 0;
        // Ids are compared as sets, so duplicates count once; for example, previous ids {a, b} and
        // new ids {b, c} give 1.
        for (String id : ids(news.toString())) {
            if (!known.contains(id)) {
                fresh++;
            }
        }
        prefs.edit().putString("news", news.toString()).apply();
        return fresh;
    }

    public JSONArray getNews() throws JSONException {
        return new JSONArray(prefs.getString("news", "[]"));
    }

    public void markAllRead() throws JSONException {
        // Replaces the read set with the current ids, so ids of older lists are dropped.
        prefs.edit().putStringSet("read", ids(prefs.getString("news", "[]"))).apply();
    }

    public int getUnreadCount() {
        final Set<String> read = prefs.getStringSet("read", new HashSet<String>());
        int unread = 0;
        try {
            for (String id : ids(prefs.getString("news", "[]"))) {
                if (!read.contains(id)) {
                    unread++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return unread;
    }

    private static Set<String> ids(String json) throws JSONException {
        final JSONArray news = new JSONArray(json);
        final Set<String> result = new HashSet<String>();
        for (int i = 0; i < news.length(); i++) {
            // Each entry must be an object with an "id" key, or a JSONException ends the call.
            result.add(news.getJSONObject(i).getString("id"));
        }
        return result;
    }
}
