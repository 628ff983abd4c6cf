package com.evrivo.migration;

/**
 * A product bought in the old store, as the purchase server lists it.
 */
public class MigrationEntry {
    /**
     * Taken from the server's "product_id" and "package_name" fields.
     */
    private final int productId;
    private final String packageName;

    public MigrationEntry(int productId, String packageName) {
        this.productId = productId;
        this.packageName = packageName;
    }

    public int getProductId() {
        return productId;
    }

    public String getPackageName() {
        return packageName;
    }
}
