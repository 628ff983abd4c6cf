/*
 * Parses the server's JSON object, whose "activatedCustomerSerialCodes" array holds serial
 * entries, into serial objects. Each serial has an id, optional timestamps, products, platform
 * entries and the matching Platform values. parseSerials is the only way to create instances. The
 * private constructor reads scalars, then products, then platforms, and a missing required key
 * throws, which makes parseSerials discard the whole list.
 */
package shdd.android.components.activation.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivatedSerial {

    private String id;
    private List<PlatformEntry> platforms;
    private List<SerialProduct> products;

    /**
     * Parallel to platforms with the same size and index. An entry whose id and code match no
     * Platform constant is stored here as null.
     */
    private ArrayList<PlatformEntry.Platform> platformTypes;

    /**
     * Each is null when its key is absent or is JSON null.
     */
    private Long startDate;
    private Long endDate;
    private Long activationDate;

    private ActivatedSerial(JSONObject serialJson) throws JSONException {
        id = serialJson.getString("id");

        startDate = readOptionalLong(serialJson, "startDate");
        endDate = readOptionalLong(serialJson, "endDate");
        activationDate = readOptionalLong(serialJson, "activationDate");

        JSONArray productsJson = serialJson.getJSONArray("products");
        parseProducts(productsJson);
        JSONArray platformsJson = serialJson.getJSONArray("platforms");
        parsePlatforms(platformsJson);
    }

    private Long readOptionalLong(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit null. Otherwise optLong
        // coerces the value, giving 0 for a string that is not numeric.
        return json.isNull(key) ? null : json.optLong(key);
    }

    public static List<ActivatedSerial> parseSerials(String json) {
        List<ActivatedSerial> result;
        // Null or empty input gives an immutable empty list, as do all parse errors below, so
        // callers cannot tell "no serials" from "bad JSON".
        if (TextUtils.isEmpty(json)){
            result = Collections.emptyList();
        } else {
            try {
                JSONObject rootObject = new JSONObject(json);

                JSONArray ptypes = rootObject.getJSONArray("activatedCustomerSerialCodes");
                result = new ArrayList<ActivatedSerial>(ptypes.length());

                // One bad element discards every serial parsed so far, because its exception
                // leaves the loop.
                for (int i = 0; i < ptypes.length(); i++) {
                    result.add(new ActivatedSerial(ptypes.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.w("ivs", "parse error: " + json, e);
                result = Collections.emptyList();
            } catch (Exception e) {
                // Any other exception raised while building serials gets the same empty result.
                // Both branches log the full raw JSON.
                Log.w("ivs", "parse error: " + json, e);
                result = Collections.emptyList();
            }
        }
        return result;
    }

    private void parseProducts(JSONArray json) throws JSONException {
        products = new ArrayList<SerialProduct>(json.length());
        for (int i = 0; i < json.length(); i++) {
            SerialProduct product = new SerialProduct(json.getJSONObject(i));
            products.add(product);
        }
    }

    private void parsePlatforms(JSONArray json) throws JSONException {
        platforms = new ArrayList<PlatformEntry>(json.length());
        platformTypes = new ArrayList<PlatformEntry.Platform>(json.length());

        for (int i = 0; i < json.length(); i++) {
            PlatformEntry entry = new PlatformEntry(json.getJSONObject(i));
            platforms.add(entry);
            // May be null when the entry matches no constant; it is still added to keep the two
            // lists aligned.
            PlatformEntry.Platform platform = PlatformEntry.Platform.fromEntry(entry);
            platformTypes.add(platform);
        }
    }

    public String getId() {
        return id;
    }

    public Long getStartDate() {
        return startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public Long getActivationDate() {
        return activationDate;
    }

    public List<SerialProduct> getProducts() {
        return products;
    }

    /**
     * Returns the internal list itself, so changes by the caller alter this serial.
     */
    public ArrayList<PlatformEntry.Platform> getPlatformTypes() {
        return platformTypes;
    }
}
