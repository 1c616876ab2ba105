/*
 * Stores download records as one JSON array string in private shared preferences, oldest first.
 * register appends a queued entry, update rewrites an entry by id, entries reads them back newest
 * first, and forget drops ids; each write rereads the whole array and passes it to save. All
 * public methods synchronize on the class, so these read-modify-write cycles do not interleave
 * within one process.
 */
package com.drarator.rebuilt;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps lightweight download metadata in shared preferences, capped to the
 * most recent 300 entries.
 */
public final class DownloadCatalog {
    private static final String PREFS = "drarator_downloads";
    private static final String KEY = "entries";

    private DownloadCatalog() {
    }

    /**
     * Appends without checking for an existing id, so a repeated id leaves two entries; any error
     * is swallowed and nothing is stored.
     */
    public static synchronized void register(Context context, String id, String title,
                                             String qualityLabel, String folder) {
        try {
            JSONArray entries = read(context);
            JSONObject entry = new JSONObject();
            entry.put("id", id)
                    .put("title", title)
                    .put("quality", qualityLabel)
                    .put("folder", folder)
                    .put("state", "queued")
                    .put("createdAt", System.currentTimeMillis());
            entries.put(entry);
            save(context, entries);
        } catch (Exception ignored) {
        }
    }

    public static synchronized void update(Context context, String id, String state, String uri,
                                           String error) {
        try {
            JSONArray entries = read(context);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject item = entries.optJSONObject(i);
                // Skips non-object elements; only the first entry with this id is changed.
                if (item == null || !id.equals(item.optString("id"))) continue;
                item.put("state", state);
                // A null or empty uri or error keeps any earlier value.
                if (uri != null && !uri.isEmpty()) item.put("uri", uri);
                if (error != null && !error.isEmpty()) item.put("error", error);
                item.put("updatedAt", System.currentTimeMillis());
                break;
            }
            // Saves even when no entry matched, which still applies the 300-entry cap.
            save(context, entries);
        } catch (Exception ignored) {
        }
    }

    public static synchronized List<JSONObject> entries(Context context) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray entries = read(context);
        // Walks backwards so the newest entry comes first; each call parses fresh objects, so
        // editing them changes nothing stored.
        for (int i = entries.length() - 1; i >= 0; i--) {
            JSONObject item = entries.optJSONObject(i);
            if (item != null) out.add(item);
        }
        return out;
    }

    public static synchronized void forget(Context context, String id) {
        JSONArray old = read(context);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item == null) continue;
            // Every entry with this id is dropped, along with any non-object element.
            if (!id.equals(item.optString("id"))) updated.put(item);
        }
        save(context, updated);
    }

    private static JSONArray read(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, "[]"));
        } catch (Exception ignored) {
            // Missing or unparseable data reads as empty, so the next save replaces it.
            return new JSONArray();
        }
    }

    private static void save(Context context, JSONArray values) {
        JSONArray capped = new JSONArray();
        // With 305 entries start is 5, keeping indices 5 to 304 and dropping the five oldest.
        int start = Math.max(0, values.length() - 300);
        for (int i = start; i < values.length(); i++) capped.put(values.opt(i));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, capped.toString()).apply();
    }
}
