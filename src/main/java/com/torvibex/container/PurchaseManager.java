/*
 * Coordinates purchases through one process-wide instance that holds at most one active
 * PurchaseFlow at a time. startPurchase cancels any running flow, then creates and starts a new
 * in-app flow. The hosting activity must forward onActivityResult here so the flow can interpret
 * the billing result. The flow reports back through handleResult, which detaches it and, on
 * success, calls onPurchaseSuccess. That method activates the product, updates the UI and notifies
 * registered listeners, and when purchase data exists it also records analytics and registers the
 * product with the account.
 */
package com.torvibex.container;

import android.content.Intent;
import android.util.Pair;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.BillingClient;
import com.evrivo.analytics.Analytics;

import java.util.HashSet;

/**
 * Used to start/cancel item purchases 
 *
 */
public class PurchaseManager {
    private static PurchaseManager instance;
    private PurchaseFlow flow;
    /**
     * A set, so adding the same listener twice registers it once; notification order follows the
     * set's iteration, not the order of registration.
     */
    private HashSet<PurchaseListener> listeners = new HashSet<PurchaseListener>(2);

    public static PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    private PurchaseManager() {
    }

    public boolean onActivityResult(ActionBarActivity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled flow is skipped, so a late result for an abandoned purchase is reported as
        // unhandled.
        if (flow != null && !flow.cancelled) {
            return flow.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    public void cancelPurchase() {
        if (flow != null) {
            // The flag is set before the flow is dropped because the flow object can still reach
            // handleResult, which then returns without acting.
            flow.cancelled = true;
            flow.cancel();
            flow = null;
        }
    }

    /**
     * Активирует продукт и показывает сообщение об успешной покупке.
     *
     * @param context
     * @param product
     */
    void onBuySuccessful(ActionBarActivity context, Product2 product) {
        // Passing no purchase info means this path shows the dialog but records no analytics and
        // no account registration.
        onPurchaseSuccess(context, product, context.getString(R.string.in_app_buy_successfull), null);
    }

    private void onPurchaseSuccess(ActionBarActivity context, Product2 product, String alternateText, BillingClient.PurchaseInfo purchase) {
        PurchaseType.activate(context, product);
        if (alternateText != null) {
            DialogFactory.showPurchasedItems(context, alternateText, null, product);
        } else {
            // A collection opens the screen with no product selected; a single product is passed
            // so the screen can target it.
            DrawerActions.navigate(null, context, DrawerMenuItem.MY_DICTIONARIES_MANAGE, product.isCollection() ? null : product);
        }
        getInstance().notifyListeners(product);
        if (purchase != null) {
            LaunchApplication.getInstance().getEngine().trackPurchase(product, purchase, Analytics.userType(ProductCatalog.hasSerialProduct(), ProductCatalog.hasIvsSerialProduct()));
            AccountManager2.getInstance().registerProduct(LaunchApplication.getInstance(), product, purchase);
        }
    }

    /**
     * The identity check keeps an older flow that finishes late from clearing a newer flow started
     * after it.
     */
    private void clearFlow(PurchaseFlow fflow) {
        if (flow == fflow) {
            flow = null;
        }
    }

    public void startPurchase(final ActionBarActivity context, final Product2 product) {
        cancelPurchase();
        flow = new InAppPurchaseFlow(context, product);
        flow.start();
    }

    public void addListener(PurchaseListener handler) {
        listeners.add(handler);
    }

    public void removeListener(PurchaseListener handler) {
        listeners.remove(handler);
    }

    void notifyListeners(final Product2 product) {
        for (PurchaseListener pl : listeners) {
            pl.onPurchased(product);
        }
    }

    static abstract class PurchaseFlow {
        final ActionBarActivity activity;
        final Product2 item;
        boolean cancelled;

        PurchaseFlow(ActionBarActivity activity, Product2 product) {
            this.activity = activity;
            this.item = product;
        }

        protected abstract void start();

        protected abstract void cancel();

        protected abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

        protected final void handleResult(Pair<ResultType, Object> resultPair, BillingClient.PurchaseInfo purchaseInfo) {
            // The flow is detached before the cancelled check, so even an ignored result leaves
            // the manager without a current flow if this one was still current.
            PurchaseManager.getInstance().clearFlow(this);
            if (cancelled) {
                return;
            }
            switch (resultPair.first) {
                case SUCCESS:
                    // The Object half is cast to String; for SUCCESS it is either null or a
                    // message that is shown in a dialog instead of navigating.
                    PurchaseManager.getInstance().onPurchaseSuccess(activity, item, (String) resultPair.second, purchaseInfo);
                    break;
                case ERROR:
                    com.torvibex.container.dialogs.DialogFactory.showDialog(activity, (String) resultPair.second);
                    break;
                case CANCELED:
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public interface PurchaseListener {
        void onPurchased(final Product2 product);
    }
}
