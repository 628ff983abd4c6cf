/*
 * A value object for a store purchase, serialized to JSON with snake_case keys. toJsonArray and
 * fromJsonArray convert whole collections to and from a string. Equality and hashing use only
 * orderId, time and state, so records differing in the other fields count as the same purchase.
 */
package shdd.android.components.activation.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecord {
    public final String orderId, productId, token, packageName;
    public final long time;
    public final int state, ivsId;

    public PurchaseRecord(
            String orderId, String productId, String token, String packageName,
            long time, int state, int ivsId) {
        this.orderId = orderId;
        this.productId = productId;
        this.token = token;
        this.packageName = packageName;
        this.time = time;
        this.state = state;
        this.ivsId = ivsId;
    }

    /**
     * Each record becomes one array element in iteration order.
     */
    public static String toJsonArray(Collection<PurchaseRecord> records) {
        JSONArray jsonArray = new JSONArray();
        for (PurchaseRecord record : records)
            jsonArray.put(record.toJsonObject());

        return jsonArray.toString();
    }

    /**
     * Returns null instead of an empty list when the text is not a JSON array or any element lacks
     * a required key; one bad element discards the rest.
     */
    public static List<PurchaseRecord> fromJsonArray(String json) {
        List<PurchaseRecord> result;
        try {
            JSONArray jsonArray = new JSONArray(json);
            result = new ArrayList<PurchaseRecord>();
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(fromJsonObject(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }

    private JSONObject toJsonObject() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            // Putting a null value removes the key, so a record with a null string field
            // serializes without that key, and fromJsonObject would then throw for it.
            jsonObject.put("order_id", orderId);
            jsonObject.put("product_id", productId);
            jsonObject.put("token", token);
            jsonObject.put("package_name", packageName);
            jsonObject.put("time", time);
            jsonObject.put("state", state);
            jsonObject.put("ivs_id", ivsId);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Every key is required; getString also accepts a number and returns its text.
     */
    private static PurchaseRecord fromJsonObject(JSONObject jsonObject) throws JSONException {
        return new PurchaseRecord(
                jsonObject.getString("order_id"),
                jsonObject.getString("product_id"),
                jsonObject.getString("token"),
                jsonObject.getString("package_name"),
                jsonObject.getLong("time"),
                jsonObject.getInt("state"),
                jsonObject.getInt("ivs_id")
        );
    }

    @Override
    public boolean equals(Object o) {
        // productId, token, packageName and ivsId are ignored. orderId must be non-null on this
        // record, or this throws NullPointerException.
        return this == o || o instanceof PurchaseRecord
                && this.time == ((PurchaseRecord) o).time
                && this.state == ((PurchaseRecord) o).state
                && this.orderId.equals(((PurchaseRecord) o).orderId);
    }

    @Override
    public int hashCode() {
        int result = orderId.hashCode();
        // Folds the 64-bit time into 32 bits by XOR-ing its two halves, as Long.hashCode does,
        // which keeps hashCode consistent with equals.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + state;
        return result;
    }

    @Override
    public String toString() {
        JSONObject json = toJsonObject();
        // Null only when toJsonObject gave up after a JSONException.
        return json == null ? null : json.toString();
    }
}
