/*
 * Base for the account manager singleton, which tracks purchased products in shared preferences
 * and provides the account dialogs. A product counts as purchased when a preference key exists
 * that is built from a fixed prefix and the product's code. Subclasses decide how product states
 * are applied, loaded and revoked. syncProducts reconciles saved purchases with freshly loaded
 * states, revoking any that disappeared, and a timestamp in the same preferences limits account
 * checks to one per day. The default hooks do nothing or return null until a subclass overrides
 * them.
 */
package com.torvibex.container.account;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.account.dialog.ResultDialog;
import com.torvibex.container.account.dialog.UnavailableProductDialog;
import com.torvibex.container.ivs.login.IvsLoginDialog;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.BillingClient;
import com.evrivo.branding.BrandSpecs;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AccountManager2 {
    /**
     * Created once at class load by the brand specs; getInstance always returns this object.
     */
    private static final AccountManager2 instance = BrandSpecs.getInstance().createStatsProvider();
    protected static final String keyPrefix = PurchaseType.IVS_SERIAL.key;

    private final String accountCheckKey = "last_account_check";

    /**
     * Static and shared by all instances; it holds both the per-product keys and the time of the
     * last account check.
     */
    protected static SharedPreferences prefs = PreferenceGroup.getPrefsWithMode(LaunchApplication.getInstance(), PreferenceGroup.BuyState, true);
    private final ListenerHub listeners = new ListenerHub();

    public static AccountManager2 getInstance() {
        return instance;
    }

    public void onAppStart(Application app) {
    }

    public ListenerHub getListeners() {
        return listeners;
    }

    public abstract void applyProductState(Product2 product, Object state);

    /**
     * Passes each product with its mapped state, which may be null, to applyProductState.
     */
    public void applyProductStates(Map<Product2, Object> states) {
        for (Product2 product : states.keySet()) {
            applyProductState(product, states.get(product));
        }
    }

    public Dialog createUnavailableDialog(Activity context, Product2 product) {
        return new UnavailableProductDialog(context, product);
    }


    public Dialog createResultDialog(Activity context, CharSequence text) {
        return new ResultDialog(context, text);
    }


    public Dialog createResultDialogWithTag(Activity context, CharSequence text, String tag, CharSequence title) {
        return new ResultDialog(context, text, tag, title);
    }


    public Dialog createLoginDialog(ActionBarActivity context) {
        return new IvsLoginDialog(context);
    }


    /**
     * The base returns null, so callers must cope with having no dialog.
     */
    public Dialog createMultipleUnavailableDialog(ActionBarActivity context, List<Product2> products) {
        return null;
    }

    public void onAppInit(Application app) {
    }

    public void onSessionEnd() {
        // do nothing
    }

    /**
     * Returns true when anything was revoked or added, and a null map changes nothing. Saved
     * products that are missing from the map, or mapped to null, are revoked and appended to
     * revokedProducts before the states are applied.
     */
    public boolean syncProducts(Map<Product2, Object> availableData, List<Product2> purchasedProducts, boolean hasBrandedServer, LinkedList<Product2> revokedProducts) {
        boolean dataChanged = false;
        if (availableData != null) {
            final LinkedList<Product2> savedProducts = AccountManager2.getInstance().getPurchasedProducts();
            for (Product2 saved : savedProducts) {
                if (availableData.get(saved) == null) {
                    AccountManager2.getInstance().revokeProduct(saved);
                    revokedProducts.add(saved);
                    dataChanged = true;
                }
            }

            applyProductStates(availableData);

            for (Product2 product : availableData.keySet()) {
                // Parsed as (!hasBrandedServer && saved) || already listed. Example: without a
                // branded server a saved product is not re-added; with one, a saved product not
                // yet in purchasedProducts is added.
                if (!hasBrandedServer && savedProducts.contains(product) || purchasedProducts.contains(product)) {
                    continue;
                }

                purchasedProducts.add(product);
                dataChanged = true;
            }
        }
        return dataChanged;
    }

    public void onRestoreComplete(Context context, boolean success) {
    }

    public void registerProduct(Application app, Product2 product, BillingClient.PurchaseInfo info) {
        // do nothing
    }

    public abstract Map<Product2, Object> loadProductStates(Context context);

    public abstract void revokeProduct(Product2 product);

    public CharSequence getAccountStatusText(Long timestamp) {
        return null;
    }

    public Dialog createNoticeDialog(ActionBarActivity activity) {
        return null;
    }

    public boolean isCheckEnabled() {
        return true;
    }

    public abstract boolean needsAccountCheck(Context context);

    protected boolean isAccountCheckDue() {
        // One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. With no stored time the default of 0 makes
        // a check due at once.
        long interval = 1000L * 60 * 60 * 24;
        return System.currentTimeMillis() - prefs.getLong(accountCheckKey, 0) > interval;
    }

    public void saveLastAccountCheck() {
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // isAccountCheckDue right away.
        prefs.edit().putLong(accountCheckKey, System.currentTimeMillis()).apply();
    }

    /**
     * Example: a product with code abc maps to the prefix followed by _abc.
     */
    protected String buildPrefKey(Product2 product) {
        return keyPrefix + "_" + product.code;
    }

    /**
     * Walks the whole catalog, so results follow catalog order and include only products the
     * catalog knows; only the key's presence is checked, never its stored value.
     */
    public LinkedList<Product2> getPurchasedProducts() {
        LinkedList<Product2> result = new LinkedList<Product2>();
        for (Product2 product : ProductCatalog.getInstance().getProducts2()) {
            if (prefs.contains(buildPrefKey(product))) {
                result.add(product);
            }
        }
        return result;
    }
}
