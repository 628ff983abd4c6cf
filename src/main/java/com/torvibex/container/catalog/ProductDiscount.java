/*
 * Links a discount catalog entry to the regular product that must be bought and the one it makes
 * free, and decides whether the offer applies. linkDiscount parses the entry's rule text, finds
 * both codes among the regular products and attaches a ProductDiscount to the bought product as
 * its backend. No link is made if the rule fails to parse or either code is missing.
 */
package com.torvibex.container.catalog;

import com.torvibex.container.PurchaseType;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ProductDiscount {

    private DiscountData data;
    private Product2 product;
    /**
     * The free product found by freeId in linkDiscount.
     */
    private Product2 target;

    private ProductDiscount(Product2 product, DiscountData data, Product2 target) {
        this.product = product;
        this.data = data;
        this.target = target;
    }

    /**
     * Takes the first match of "N if-bought M" in the entry's discount value; the first number
     * becomes buyId and the second freeId. For example, 12 if-bought 7 gives buyId 12 and freeId
     * 7. No match, or any other exception, prints a stack trace and returns null.
     */
    public static DiscountData parseDiscount(JSONObject json) {
        DiscountData data = null;
        try {
            String discount = json.optString(FeatureFlag.DISCOUNT.key);
            Pattern pattern = Pattern.compile("(\\d+){1}\\s*if-bought\\s*(\\d+){1}");
            Matcher matcher = pattern.matcher(discount);
            if (matcher.find()) {
                String buyId = matcher.group(1);
                String freeId = matcher.group(2);
                data = new DiscountData(buyId, freeId);
            } else {
                throw new IllegalStateException("Invalid discount data formatting in GenericData");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static void linkDiscount(ArrayList<Product2> products, Product2 discount) {
        DiscountData data = parseDiscount(discount.getDictionaryJson());
        if (data != null) {
            Product2 buy = null;
            Product2 free = null;
            for (Product2 prod : products) {
                // Only the first regular product with each code is used.
                if (prod.code.equals(data.buyId)) {
                    buy = prod;
                    break;
                }
            }
            for (Product2 prod : products) {
                if (prod.code.equals(data.freeId)) {
                    free = prod;
                    break;
                }
            }
            if (buy != null && free != null) {
                buy.setBackend(new ProductDiscount(discount, data, free));
            }
        }
    }

    /**
     * Pairs the discount entry's own price with fallback's price.
     */
    public PurchaseType.PriceDiscount withPrice(PurchaseType.PriceDiscount fallback) {
        PurchaseType.PriceDiscount orig = PurchaseType.getPrices(getProduct());
        return new PurchaseType.PriceDiscount(orig.price, fallback.price);
    }

    public boolean isApplicable() {
        // When the target's code equals buyId, the brand settings decide; otherwise the target
        // must be an in-app or market purchase.
        if (data.buyId.equals(target.code)) {
            return BrandSpecs.getInstance().isDiscountApplicable(product.code, data);
        } else {
            PurchaseType type = PurchaseType.typeOf(target);
            return EnumSet.of(PurchaseType.IN_APP, PurchaseType.MARKET).contains(type);
        }
    }

    public static class DiscountData {

        private String buyId;
        private String freeId;

        public DiscountData(String buyId, String freeId) {
            this.buyId = buyId;
            this.freeId = freeId;
        }

    }

    public Product2 getProduct() {
        return product;
    }

}
