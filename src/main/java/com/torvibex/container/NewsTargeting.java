/*
 * Keeps the news service's targeting key in step with the purchasable products. It gathers the
 * catalog products that qualify, joins their codes into one sorted, comma-separated string and
 * compares it with the value last saved in private preferences. Only when the two differ is the
 * new value stored and the news manager asked to register again. getStoredPrcs exposes the saved
 * value to the notification provider.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import shdd.android.components.news.NewsManager;

public class NewsTargeting {

    private static void forceReRegister(PrcsPair pair) {
        Log.d("shdd", "forceReRegister() called with: " + "pair = [" + pair + "]");
        Log.d("shdd", "NewsTargeting.forceReRegister eq Prcs  : " + AppUtils.ObjectUtils.equal(pair.newPrcs, pair.prevPrcs));
        // Re-registration happens only when the joined codes differ from the stored ones, so
        // repeated calls with an unchanged product set do nothing.
        if (!AppUtils.ObjectUtils.equal(pair.newPrcs, pair.prevPrcs)) {
            preferences().edit().putString("PRCS", pair.newPrcs).apply();
            Context appContext = LaunchApplication.getInstance().getApplicationContext();
            NewsManager.getInstance().register(appContext);
        }
    }

    private static PrcsPair buildPrcsPair(Collection<Product2> hopefullyNewProducts) {

        final String newPrcs = joinPrcs(hopefullyNewProducts);
        final String prevPrcs = preferences().getString("PRCS", null);

        return new PrcsPair(newPrcs, prevPrcs);
    }

    private static String joinPrcs(Collection<Product2> newProducts) {
        // No products yields null rather than an empty string. Written back through putString,
        // null removes the PRCS key.
        if (newProducts == null || newProducts.isEmpty()) {
            return null;
        }

        List<String> prcs = new LinkedList<>();
        for (Product2 product : newProducts) {
            prcs.add(product.code);
        }

        final String newPrcs;
        if (1 == prcs.size()) { //no need to sort single prc
            newPrcs = prcs.get(0);
        } else {
            // Sorting makes the key independent of catalog order, so the same product set always
            // produces the same string; for example, codes B and A give "A,B".
            Collections.sort(prcs);

            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < prcs.size(); i++) {
                buffer.append(i == 0 ? "" : ",").append(prcs.get(i));
            }
            newPrcs = buffer.toString();
        }
        return newPrcs;
    }

    public static String getStoredPrcs() {
        return preferences().getString("PRCS", null);
    }

    private static SharedPreferences preferences() {
        return LaunchApplication.getInstance().getSharedPreferences("NEWS_TARGETING", Context.MODE_PRIVATE);
    }

    /**
     * Rereads the catalog and the preferences on each call, so it re-registers only after the
     * qualifying code set has changed.
     */
    public static void updateRegistration() {
        forceReRegister(buildPrcsPair(collectTargets()));
    }

    private static Collection<Product2> collectTargets() {
        final Collection<Product2> filteredProducts = new ArrayList<Product2>();
        // The standard, special and extra lists are merged, so a product present in more than one
        // list is examined, and possibly added, once per list.
        final ArrayList<Product2> allApplicableProducts = new ArrayList<Product2>(ProductCatalog.getInstance().getProducts2());
        allApplicableProducts.addAll(ProductCatalog.getInstance().getSpecialProductList());
        allApplicableProducts.addAll(ProductCatalog.getInstance().getExtraProductList());

        for (Product2 applicableProduct : allApplicableProducts) {
            // A product qualifies when it has a discount, has no backend, or has a backend whose
            // purchase type is unknown. Even then it is added only if its own purchase type is
            // in-app.
            if (applicableProduct.hasDiscount() || applicableProduct.getBackend() == null || PurchaseType.UNKNOWN.equals(PurchaseType.typeOf(applicableProduct.getBackend().getProduct()))) {
                if (PurchaseType.IN_APP.equals(PurchaseType.typeOf(applicableProduct)))
                    filteredProducts.add(applicableProduct);
            }
        }

        return filteredProducts;
    }

    private static class PrcsPair {
        public final String newPrcs;
        public final String prevPrcs;

        private PrcsPair(String newPrcs, String prevPrcs) {
            this.newPrcs = newPrcs;
            this.prevPrcs = prevPrcs;
        }

        @Override
        public String toString() {
            return "PrcsPair{" +
                    "newPrcs='" + newPrcs +
                    "', prevPrcs='" + prevPrcs +
                    "'}";
        }
    }
}
