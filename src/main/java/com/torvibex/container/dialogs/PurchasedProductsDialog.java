/*
 * Lists purchased products and sends the user to dictionary management for the first listed
 * product when OK is pressed or the dialog is cancelled. The neutral button, which appears only
 * when the builder enables it, opens the restore-purchases FAQ instead. The builder starts with
 * just an OK button and blocks the general setButtons, so showMoreInfoButton is the only way to
 * change the buttons.
 */
package com.torvibex.container.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.restorepurchasesfaq.RestorePurchasesFAQActivity;

public class PurchasedProductsDialog extends CommonDialogProductList {
    @Override
    protected void onResult(int btnType) {
        // Button types other than positive and neutral do nothing here.
        switch (btnType) {
            case DialogInterface.BUTTON_POSITIVE:
                showManageDictionaries();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Request code 1122 is what the hosting activity receives back in its result
                // callback.
                getActivity().startActivityForResult(
                        new Intent(getContext(), RestorePurchasesFAQActivity.class)
                                .putExtra("gmob", true),
                        1122);
                break;
        }
    }

    private void showManageDictionaries() {
        // Navigation runs only inside an ActionBarActivity. The product comes from the first item
        // text, so the list must not be empty.
        if(getActivity() instanceof ActionBarActivity)
            DrawerActions.navigate(null, getActivity(), DrawerMenuItem.MY_DICTIONARIES_MANAGE,
                    ProductCatalog.getInstance().getProduct(getListArgs().getItemTexts().get(0)));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling leads to the same screen as pressing OK.
        showManageDictionaries();
    }

    public static class PurchasedProductsDialogBuilder extends ProductListArgs {
        public PurchasedProductsDialogBuilder() {
            super();
            // Calls the parent's setButtons directly, because this class's own override throws.
            super.setButtons(DialogButton.OK);
        }

        @Override
        public <T extends CommonDialogFragment.Args> T setButtons(DialogButton... buttons) {
            throw  new UnsupportedOperationException("use showMoreInfoButton otherwise");
        }

        public <T extends PurchasedProductsDialogBuilder> T showMoreInfoButton(boolean show) {
            if(show)
                super.setButtons(DialogButton.OK, DialogButton.neutral(R.string.restore_more_purchases_instruction));
            else
                super.setButtons(DialogButton.OK);
            return (T) this;
        }
    }
}
