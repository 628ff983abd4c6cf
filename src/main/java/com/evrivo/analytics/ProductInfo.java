/*
 * Carries the product fields that analytics events send; the constructor fills id, brand and name,
 * and the other fields stay null or zero until a caller assigns them.
 */
package com.evrivo.analytics;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;

public class ProductInfo {
    public String brandName;
    public String code;
    public String productId;
    public String productName;
    public String receiptId;
    public String currency;
    public double price;

    public ProductInfo(Product2 product2) {
        this.productId = product2.code;
        this.brandName = ProductCatalog.getInstance().getBrand();
        this.productName = product2.getDescription();
    }
}
