/*
 * Uses an orange snackbar action color, takes the toolbar title from the current product when the
 * product defines one, and shows no subtitle.
 */
package com.evrivo.branding;

import android.content.res.Resources;
import android.support.v7.app.ActionBar;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;

public class OrangeBranding extends BrandSpecs {

    @Override
    public int getSnackbarActionColor(Resources resources) {
        return resources.getColor(R.color.fc_orange);
    }

    @Override
    public String getDictionaryTitle(Dictionary dictionary, ActionBarActivity activity) {
        // The product's toolbar title is a key resolved through the catalog's texts; when the
        // product has none, the base dictionary title is used.
        return LaunchApplication.getCurrentProduct().getToolbarTitle() != null
                ? ProductCatalog.getInstance().getText(LaunchApplication.getCurrentProduct().getToolbarTitle())
                : super.getDictionaryTitle(dictionary, activity);
    }

    @Override
    public void setupBar(Dictionary dictionary, ActionBar actionBar, ActionBarActivity activity) {
        actionBar.setTitle(getDictionaryTitle(dictionary, activity));
        // Clears any subtitle left by earlier setup.
        actionBar.setSubtitle((CharSequence)null);
    }

    @Override
    public boolean hasCustomTitle() {
        return true;
    }
}
