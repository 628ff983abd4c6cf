/*
 * Holds extra data for a favourite: a label, open/close highlight label pairs and a format
 * version. It converts this to and from JSON under the keys "v", "HighlightLabels" and "Label". A
 * negative version is refused in both directions.
 */
package com.evrivo.branding.favourites;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteExtras {

    private String label;
    private List<Pair<String, String>> highlightLabels = new ArrayList<Pair<String, String>>();
    /**
     * Defaults to Integer.MIN_VALUE, so setVersion must be called with zero or more before toJson,
     * or toJson throws.
     */
    private int version = Integer.MIN_VALUE;

    /**
     * Returns null instead of throwing when "v" or "Label" is missing, the version is negative, or
     * a value has the wrong type. HighlightLabels entries that are not exactly two elements long
     * are skipped, so [["<b>","</b>"],["x"]] yields one pair.
     */
    public static FavouriteExtras fromJson(JSONObject p) {
        FavouriteExtras obj = null;
        try {
            obj = new FavouriteExtras();
            obj.setVersion(p.getInt("v"));
            if (obj.getVersion() < 0) {
                throw new IllegalStateException("Cant use Extras without version");
            }

            if (p.has("HighlightLabels")) {
                JSONArray hLabels = p.getJSONArray("HighlightLabels");
                for (int i = 0; i < hLabels.length(); i++) {
                    JSONArray v = hLabels.getJSONArray(i);
                    if (2 == v.length()) {
                        obj.getHighlightLabels().add(new Pair<String, String>(v.getString(0), v.getString(1)));
                    }
                }
            }

            obj.setLabel(p.getString("Label"));
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = null;
        }
        return obj;
    }

    /**
     * Returns null when the text is not valid JSON; other failures are already turned into null
     * inside fromJson.
     */
    public static FavouriteExtras parseJson(String jsonAsString) {
        FavouriteExtras obj = null;
        try {
            JSONObject p = new JSONObject(jsonAsString);
            obj = fromJson(p);
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<Pair<String, String>> getHighlightLabels() {
        return highlightLabels;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Only JSONException is caught here, so the IllegalStateException for a negative version
     * reaches the caller. HighlightLabels is written only when non-empty, each pair as a
     * two-element array, which is the shape fromJson reads back.
     */
    public JSONObject toJson() {
        JSONObject p = new JSONObject();
        try {
            if (version < 0) {
                throw new IllegalStateException("Cant use Extras without version");
            }

            p.put("v", getVersion());

            if (!highlightLabels.isEmpty()) {
                JSONArray hLabels = new JSONArray();

                for (Pair<String, String> item : highlightLabels) {
                    JSONArray v = new JSONArray();
                    v.put(item.first);
                    v.put(item.second);
                    hLabels.put(v);
                }
                p.put("HighlightLabels", hLabels);
            }

            p.put("Label", getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return p;
    }

}
