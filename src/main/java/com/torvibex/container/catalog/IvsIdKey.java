/*
 * Reads "ivs_id" from a product's generic vars; a missing key or the literal string "null" gives
 * null.
 */
package com.torvibex.container.catalog;

public enum IvsIdKey {
    IVS_ID("ivs_id");

    private final String key;

    IvsIdKey(String key) {
        this.key = key;
    }

    public static String getIvsId(Product2 product) {
        String ivsId = product.getGenericVars().optString(IVS_ID.key, null);
        return "null".equals(ivsId) ? null : ivsId;
    }
}
