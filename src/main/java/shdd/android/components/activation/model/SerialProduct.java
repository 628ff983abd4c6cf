/*
 * Builds one product of a serial from its JSON object; hasPicture and id are required, and the
 * other fields are optional strings.
 */
package shdd.android.components.activation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SerialProduct {

    private Integer productId;
    private String isbn;
    private String sku;
    private String googlePlayUrl;
    private String appleAppStoreUrl;
    private String windowsStoreUrl;
    private String windowsPhoneStoreUrl;
    private String name;
    private Boolean hasPicture;

    public SerialProduct(JSONObject productJson) throws JSONException {
        // A missing or non-boolean hasPicture throws JSONException, which aborts the enclosing
        // serial and, through parseSerials, the whole list; "true" and "false" strings are
        // accepted.
        hasPicture = productJson.getBoolean("hasPicture");

        productId = productJson.getInt("id");
        // optString with a null fallback keeps absent keys as null rather than an empty string.
        isbn = productJson.optString("isbn", null);
        sku = productJson.optString("sku", null);
        googlePlayUrl = productJson.optString("googlePlayUrl", null);
        appleAppStoreUrl = productJson.optString("appleAppStoreUrl", null);
        windowsStoreUrl = productJson.optString("windowsStoreUrl", null);
        windowsPhoneStoreUrl = productJson.optString("windowsPhoneStoreUrl", null);
        name = productJson.optString("name", null);
    }

    /**
     * Non-null for any constructed product, because id is required.
     */
    public Integer getProductId() {
        return productId;
    }

}
