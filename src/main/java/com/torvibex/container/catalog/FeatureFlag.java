/*
 * Reads settings from two JSON sources, ProductCatalog's generic data for the whole catalog and
 * each Product2's dictionary JSON, with each constant carrying its lookup key. The static helpers
 * merge the two sources in a fixed order of precedence. In the string getters, a catalog value of
 * "null" switches the product value off. In the morphology and demo search checks, a catalog value
 * replaces the product's. parsePackPurchases turns pack strings into ItemGroup objects, and
 * getEnabledStartActions decodes a catalog list into FeatureAction values.
 */
package com.torvibex.container.catalog;

import android.text.TextUtils;

import com.torvibex.container.filter.ItemGroup;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public enum FeatureFlag {
    GOOGLE_ANALYTICS_ADJUSTMENT("google_analytics_adjustment"),
    STANDALONE_PACKAGE_NAME("standalonePackageName"),
    PRC_ID("prc_id"),
    TRIAL("trial"),
    OLD_BASES_NAME("old_sound_ids"),
    OLD_BASES_PRCS("old_base_prcs"),
    HIDE_MORPHOLOGY_FEATURES("hideMorphologyFeatures"),
    PROMO("promo"),
    DEMO_FTS("demo_fts"),
    PROMISE_FTS_IN_DEMO("promiseFTSinDemo"), //allow promised fts in demo
    IVS("ivs"),
    PACK("fullpack"),
    DISCOUNT("discount"),
    CONTENT("content");
    /**
     * Lookup key used in both JSON sources; it can differ from the constant name, as
     * OLD_BASES_NAME reads "old_sound_ids".
     */
    public final String key;

    FeatureFlag(String key) {
        this.key = key;
    }

    /**
     * A catalog value equal to the literal "null" forces null. A missing catalog key does not,
     * because optString then returns null and the check still passes. Otherwise the product's
     * value is returned, and a missing key or "null" there both give null.
     */
    public static String getStandalonePackageName(Product2 product) {
        String standalonePackageName = null;
        final ProductCatalog instance = ProductCatalog.getInstance();
        if (!"null".equals(instance.getGenericData().optString(STANDALONE_PACKAGE_NAME.key, null))) {
            String value = product.getDictionaryJson().optString(STANDALONE_PACKAGE_NAME.key, null);
            standalonePackageName = "null".equals(value) ? null : value;
        }
        return standalonePackageName;
    }

    /**
     * Only products whose removedFromSale equals isRemovedOnly are kept. A pack string such as
     * "2-3 bought 101, 102" gives a count range of 2 to 3 over the products for SKUs 101 and 102,
     * and "2 bought 5" gives a single count of 2. A kept product whose string fails to match
     * throws IllegalStateException.
     */
    public static ArrayList<ItemGroup> parsePackPurchases(LinkedList<Product2> tmpBooks, boolean isRemovedOnly, ProductCatalog productCatalog){
        ArrayList<ItemGroup> tmpX = new ArrayList<ItemGroup>(tmpBooks.size());
        final Pattern pc = Pattern.compile("((\\d+-\\d+)|(\\d+)){1}\\s*bought((\\s*,*\\s*\\d+)+)");
        for(Product2 product: tmpBooks){
            // A set, so a SKU listed twice adds one product.
            HashSet<Product2> bundledProductSet = new HashSet<Product2>();
            if (isRemovedOnly == product.removedFromSale){
                final Matcher m = pc.matcher(product.getDictionaryJson().optString(FeatureFlag.PACK.key, null));
                ItemGroup.CountRange restriction;
                if (m.find()) {
                    String tmp; ///restriction string
                    if ((tmp =m.group(1)).matches("\\d+")) {
                        restriction = new ItemGroup.CountRange(Integer.parseInt(tmp));
                    }else{
                        restriction = new ItemGroup.CountRange(
                                Integer.parseInt(tmp.substring(0, tmp.indexOf('-'))),
                                Integer.parseInt(tmp.substring(tmp.indexOf('-') + 1, tmp.length())));
                    }
                    // Group 4 is the SKU run, e.g. " 101, 102", split on commas and trimmed per
                    // entry; SKUs separated only by spaces stay one token.
                    final String[] bundledSkus = m.group(4).trim().split(",");
                    for(String sku: bundledSkus){
                        final String s1 = sku.trim();
                        bundledProductSet.add(productCatalog.getProduct(s1));
                    }
                }else throw new IllegalStateException();
                tmpX.add(new ItemGroup(product, bundledProductSet, restriction));
            }
        }
        return tmpX;
    }

    /**
     * A disabled engine gives only DEFAULT. Otherwise the catalog value is parsed as a JSON array
     * of keys, and a missing or malformed value returns an empty set. Unknown keys map to DEFAULT,
     * so ["show_settings","x"] yields SHOW_SETTINGS and DEFAULT.
     */
    public static EnumSet<FeatureAction> getEnabledStartActions() {
        if (!LaunchApplication.getInstance().getEngine().isEnabled()) {
            return EnumSet.of(FeatureAction.DEFAULT);
        } else {
            final JSONObject json = ProductCatalog.getInstance().getGenericData();
            String value = json.optString(GOOGLE_ANALYTICS_ADJUSTMENT.key, null);
            ArrayList<FeatureAction> featureActions = new ArrayList<>();
            try {
                JSONArray actions = new JSONArray(value);
                for (int i = 0; i < actions.length(); i++) {
                    featureActions.add(FeatureAction.fromKey(actions.getString(i)));
                }
            } catch (Exception e) {
                return EnumSet.noneOf(FeatureAction.class);
            }
            // EnumSet.copyOf rejects an empty collection
            return featureActions.isEmpty() ? EnumSet.noneOf(FeatureAction.class) : EnumSet.copyOf(featureActions);
        }
    }

    /**
     * A null or empty array gives an immutable empty list; elements are read with optString, which
     * renders non-strings as text.
     */
    private List<String> toStringList(JSONArray array) {
        if (array == null || array.length() <= 0) {
            return Collections.emptyList();
        }

        final List<String> result = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final String value = array.optString(i);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive match on each element's optString form; key must be non-null.
     */
    public static boolean containsString(String key, JSONArray array){
        boolean ret = false;
        for (int i = 0; i < array.length(); i++){
            final String value = array.optString(i);
            if (key.equals(value)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Only CONTENT is supported; other constants give false, as does a missing key, and json must
     * be non-null. A non-array value reads as an empty list, which passes only when no values are
     * asked for. Content ["free","x"] checked for "free" gives true.
     */
    public boolean containsAllValues(JSONObject json, String... values) {
        if (!json.has(key)) {
            return false;
        }

        switch (this) {
            case CONTENT:
                final List<String> data = toStringList(json.optJSONArray(key));
                return data.containsAll(Arrays.asList(values));
            default:
                return false;
        }
    }

    /**
     * Same catalog switch and literal "null" handling as getStandalonePackageName.
     */
    public static String getPrcId(Product2 product) {
        String prcId = null;
        final ProductCatalog instance = ProductCatalog.getInstance();
        if (!"null".equals(instance.getGenericData().optString(PRC_ID.key, null))) {
            String value = product.getDictionaryJson().optString(PRC_ID.key, null);
            prcId = "null".equals(value) ? null : value;
        }
        return prcId;
    }

    /**
     * Only the catalog's trial value is read; the product matters only in that null gives null. A
     * missing value or "0" gives null, and any other string is returned as is.
     */
    public static String getTrialValue(Product2 product) {
        if (product != null) {
            final JSONObject data = ProductCatalog.getInstance().getGenericData();
            String value = data.optString(TRIAL.key, null);
            return (value != null && !value.equals("0")) ? value : null;
        }
        return null;
    }

    public static String getOldBasesName(Product2 product) {
        String oldBasesName = null;
        final ProductCatalog instance = ProductCatalog.getInstance();
        if (!"null".equals(instance.getGenericData().optString(OLD_BASES_NAME.key, null))) {
            String value = product.getDictionaryJson().optString(OLD_BASES_NAME.key, null);
            oldBasesName = "null".equals(value) ? null : value;
        }
        return oldBasesName;
    }

    public static String getOldBasesPrcs(Product2 product) {
        String oldBasesPrcs = null;
        final ProductCatalog instance = ProductCatalog.getInstance();
        if (!"null".equals(instance.getGenericData().optString(OLD_BASES_PRCS.key, null))) {
            String value = product.getDictionaryJson().optString(OLD_BASES_PRCS.key, null);
            oldBasesPrcs = "null".equals(value) ? null : value;
        }
        return oldBasesPrcs;
    }

    /**
     * A catalog list, when present, decides alone; the product list is read only without it.
     * Morphology is hidden only when the chosen list contains "all", and it is shown when neither
     * list exists.
     */
    public static boolean shouldShowMorphology(Product2 product) {
        final JSONObject data = ProductCatalog.getInstance().getGenericData();
        final JSONArray features = data.optJSONArray(HIDE_MORPHOLOGY_FEATURES.key);
        if (features != null) {
            return !containsString("all", features);
        } else {
            JSONArray productFeatures = product.getDictionaryJson().optJSONArray(HIDE_MORPHOLOGY_FEATURES.key);
            return productFeatures == null || !containsString("all", productFeatures);
        }
    }

    /**
     * Same precedence, looking for "tables"; also false whenever morphology is hidden, so "all"
     * hides tables too.
     */
    public static boolean shouldShowTables(Product2 product) {
        return shouldShowMorphology(product) && (ProductCatalog.getInstance().getGenericData().optJSONArray(HIDE_MORPHOLOGY_FEATURES.key) != null ?
                !containsString("tables", ProductCatalog.getInstance().getGenericData().optJSONArray(HIDE_MORPHOLOGY_FEATURES.key)) :
                (product.getDictionaryJson().optJSONArray(HIDE_MORPHOLOGY_FEATURES.key) == null || !containsString("tables", product.getDictionaryJson().optJSONArray(HIDE_MORPHOLOGY_FEATURES.key))));
    }

    /**
     * True when neither source sets a policy or either says "allow"; e.g. catalog "promise" with
     * no product value gives false.
     */
    public static boolean isDemoFtsAllowed(Product2 product) {
        String skuFtsPolicy = ProductCatalog.getInstance().getGenericData().optString(DEMO_FTS.key, null);
        String oemFtsPolicy = product.getDictionaryJson().optString(DEMO_FTS.key, null);
        return (skuFtsPolicy == null && oemFtsPolicy == null) ||
                "allow".equals(skuFtsPolicy) ||
                "allow".equals(oemFtsPolicy);
    }

    /**
     * "promise" in either demo policy wins. Otherwise the catalog flag decides if its key exists,
     * even when the value is not "true", then the product flag, else false. optString renders a
     * JSON true as "true", so booleans and strings both match.
     */
    public static boolean isPromiseFtsInDemo(Product2 product) {
        String skuFtsPolicy = ProductCatalog.getInstance().getGenericData().optString(DEMO_FTS.key, null);
        String oemFtsPolicy = product.getDictionaryJson().optString(DEMO_FTS.key, null);
        if ("promise".equals(skuFtsPolicy) || "promise".equals(oemFtsPolicy)) {
            return true;
        } else {
            if (ProductCatalog.getInstance().getGenericData().has(PROMISE_FTS_IN_DEMO.key)) {
                return "true".equals(ProductCatalog.getInstance().getGenericData().optString(PROMISE_FTS_IN_DEMO.key, null));
            } else {
                if (product.getDictionaryJson().has(PROMISE_FTS_IN_DEMO.key)) {
                    return "true".equals(product.getDictionaryJson().optString(PROMISE_FTS_IN_DEMO.key, null));
                } else {
                    return false;
                }
            }
        }
    }

    public enum FeatureAction {
        DEFAULT(null),
        SHOW_POLICY_DRAWER("show_policy_drawer"),
        SHOW_SETTINGS("show_settings");

        private final String key;

        FeatureAction(String key) {
            this.key = key;
        }

        /**
         * TextUtils.equals accepts nulls, so a null key matches DEFAULT, whose key is null;
         * unmatched keys also give DEFAULT, never null.
         */
        public static FeatureAction fromKey(String key) {
            try {
                for (FeatureAction adjustment : FeatureAction.values()) {
                    if (TextUtils.equals(adjustment.key, key)) {
                        return adjustment;
                    }
                }
                return FeatureAction.DEFAULT;
            } catch (Exception e) {
                return FeatureAction.DEFAULT;
            }
        }
    }
}
