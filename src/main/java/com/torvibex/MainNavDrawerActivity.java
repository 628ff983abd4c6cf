/*
 * Main navigation activity that supplies a single drawer, built by the brand configuration in
 * initController, to the drawer handling of NavDrawerActivity. While resumed it listens for
 * billing purchase-update broadcasts and answers them by attempting a restore, and it unregisters
 * that receiver on pause. Until initController runs, the drawer accessors return null, so the base
 * class treats the drawer as absent.
 */
package com.torvibex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.torvibex.container.RestoreManager;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.AppUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryVendors;

public class MainNavDrawerActivity extends NavDrawerActivity {

    private BroadcastReceiver purchaseReceiver = null;

    private NavDrawerController drawerController;

    /**
     * Runs only when the two store constants are equal and no restore is in progress. It then
     * restores with the Google accounts when the account permission is missing or at least one
     * account exists, provided brand feature 102 is on or the network is connected.
     */
    private void checkLicense() {

        if (DictionaryVendors.Store.GOOGLE_STORE.equals(DictionaryVendors.Store.GOOGLE)
               && !RestoreManager.getInstance().isRestoring()) {

          final AppUtils.AccountsInfo info = AppUtils.getGoogleAccounts(this);

            if (!info.permissionGranted || info.accounts.length != 0) {
                if (BrandSpecs.getInstance().hasFeature(102) || AppUtils.isNetworkConnected(this)) {

                  final RestoreManager restoreManager = RestoreManager.getInstance();

                    restoreManager.restore(this, info.accounts);

                }

            }
        }
    }

  /**
   * True for any activity that is not of this type, has no controller yet, or has its drawer
   * closed.
   */
  public static boolean isDrawerIdle(final Activity activity) {
    return !(activity instanceof MainNavDrawerActivity)
      || ((MainNavDrawerActivity) activity).getController() == null
      || !((MainNavDrawerActivity) activity).getController().isDrawerOpen();
  }

  @Override
  public int drainPendingResults() {
    return 1;
  }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.drawerController != null) {
            this.drawerController.onPause();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        showPurchaseDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        showOfferDownload();

        if (this.drawerController != null) {
            this.drawerController.onDataChanged();
        }
    }

    private void showOfferDownload() {
        // A new receiver is registered on each resume, and onPause unregisters it, so registration
        // and unregistration stay paired.
        purchaseReceiver = new BroadcastReceiver() {
      @Override
            public void onReceive(final Context context, final Intent intent) {
                MainNavDrawerActivity.this.checkLicense();
            }
        };

    final IntentFilter inAppBillingFilter = new IntentFilter(
      "com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(purchaseReceiver, inAppBillingFilter);
    }

    private void showPurchaseDialog() {
  
      // The null check lets this run safely on pause even when no receiver was registered.
      if (purchaseReceiver != null) {
        unregisterReceiver(purchaseReceiver);
        purchaseReceiver = null;
      }
    }

    public NavDrawerController getController() {
      return this.drawerController;
  }

  /**
   * Must run before the drawer getters return anything; the controller is resumed right after
   * creation.
   */
  protected void initController(View toolbar) {
    drawerController = BrandSpecs.getInstance().createDrawerController(this, toolbar);
    drawerController.onResume();
  }

  @Override
  protected DrawerLayout getDrawerLayout(int index) {
    return this.drawerController == null || index != 0 ? null : drawerController.drawerLayout;
  }

  @Override
  protected View getDrawerView(int index) {
    return this.drawerController == null || index != 0 ? null : drawerController.listView;
  }

  @Override
  protected android.support.v7.app.ActionBarDrawerToggle getDrawerToggle(int index) {
    return this.drawerController == null || index != 0 ? null : drawerController.toggle;
  }
}
