package com.calvofen.android.media.utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Statistics of one user, built by native code: the user id and the statistics reports as the
 * text of a JSON array.
 */
public class MediaStats {
    public String userId;
    private final String stats;

    public MediaStats(String userId, String stats) {
        this.userId = userId;
        this.stats = stats;
    }

    /**
     * The reports as a JSON array; empty when native code gave none or no valid array.
     */
    public JSONArray toJson() {
        if (null == stats) return new JSONArray();
        try {
            return new JSONArray(stats);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
