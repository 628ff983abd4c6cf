package com.torvibex.container.restorepurchasesfaq;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.WebViewInfoActivity;

/**
 * Explains how to restore purchases made on another account or device.
 */
public class RestorePurchasesFAQActivity extends WebViewInfoActivity {

    @Override
    protected String getHtml() {
        // The text comes from a string resource, so it follows the app's current locale.
        return getString(R.string.restore_more_purchases_instruction);
    }
}
