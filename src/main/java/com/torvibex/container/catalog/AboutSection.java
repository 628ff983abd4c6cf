/*
 * Holds the localized about texts parsed from one JSON object, and answers app-wide and
 * per-product about texts from a second JSON object that it keeps by reference. The constructor
 * reads seven localized fields once. getAppAbout and getProductAbout read the second object on
 * every call, and a per-product lookup merges the generic entries into that product's own entry
 * before wrapping it.
 */
package com.torvibex.container.catalog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class AboutSection {

    final LocalizedText name;
    final LocalizedText support;
    final LocalizedText faq;
    final LocalizedText web;
    final LocalizedText developerWeb;
    final LocalizedText provided;
    final LocalizedText copyright;

    /**
     * The same object passed in as actual, not a copy; getProductAbout writes merged keys into its
     * nested objects.
     */
    private JSONObject json;

    /**
     * Each field reads its key through optJSONObject, so a missing key hands null to
     * LocalizedText.
     */
    AboutSection(JSONObject jsonObject, JSONObject actual) {
        name = new LocalizedText(jsonObject.optJSONObject("name"));
        support = new LocalizedText(jsonObject.optJSONObject("support"));
        faq = new LocalizedText(jsonObject.optJSONObject("faq"));
        web = new LocalizedText(jsonObject.optJSONObject("web"));
        developerWeb = new LocalizedText(jsonObject.optJSONObject("developer_web"));
        provided = new LocalizedText(jsonObject.optJSONObject("provided"));
        copyright = new LocalizedText(jsonObject.optJSONObject("copyright"));

        json = actual;
    }

    public LocalizedText getAppAbout() {
        LocalizedText ret = null;
        try {
            JSONObject abouts = json.getJSONObject("app_about");
            ret = new LocalizedText(abouts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public LocalizedText getProductAbout(String name) {
        LocalizedText ret = null;
        try {
            JSONObject abouts = json.getJSONObject("product_abouts");
            JSONObject generic = abouts.getJSONObject("generic");

            // The merge writes into the stored product entry itself, so later calls for the same
            // name find it already filled. With generic {a, b} and custom {b}, custom becomes {a,
            // b} and keeps its own b.
            if (abouts.has(name)) {
                JSONObject custom = abouts.getJSONObject(name);
                Iterator<String> iterator = generic.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // if we didn't specify custom value for key - use generic
                    if (!custom.has(key)) {
                        custom.put(key, generic.get(key));
                    }
                }
                // custom updated with all generic values
                ret = new LocalizedText(custom);
            } else {
                ret = new LocalizedText(generic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
}
