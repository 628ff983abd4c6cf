/*
 * Gives the action bar an inset logo used as both logo and icon, and titles the drawer screen with
 * the full app name. It reports the splash as off while still resolving a splash drawable by name,
 * and marks products as AEB.
 */
package com.evrivo.branding;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

/**
 * Class for Splash Spec
 */
public class SplashBranding extends BrandSpecs
{

    @Override
    public Drawable createLogoDrawable(ActionBarActivity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Inset of 4 dp on the left and half of that on the right: density 2 gives 8 px left and 4
        // px right.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));

        return new InsetDrawable(activity.getResources().getDrawable(R.drawable.action_bar_logo), size, 0, size >> 1, 0);
    }

    @Override
    public String getBarSubtitle(Dictionary dict, ActionBarActivity act, WordItem item){
        return null;
    }

    @Override
    public boolean hasCustomActionBarIcon(ActionBarActivity activity) {
        // Builds two separate drawables so the logo and icon do not share one instance, and always
        // returns true.
        activity.getSupportActionBar().setLogo(createLogoDrawable(activity));
        activity.getSupportActionBar().setIcon(createLogoDrawable(activity));
        return true;
    }

    @Override
    public boolean isSpecialItem(WordItem wordItem) {
        return true;
    }

    @Override
    public void applyDrawerBranding(View hostView, ActionBarActivity activity) {
        // The title comes from the full app name string, and the subtitle is cleared.
        activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
        activity.getSupportActionBar().setLogo(createLogoDrawable(activity));
        activity.getSupportActionBar().setTitle(activity.getString(R.string.mapp_name_full));
        activity.getSupportActionBar().setSubtitle((CharSequence)null);
    }

    @Override
    public boolean showsSplash() {
        return false;
    }

    @Override
    public int getSplashResId() {
        Resources r = LaunchApplication.getAppResources();
        // Looks up splash_l in this app's package at run time; getIdentifier returns 0 when no
        // such drawable exists.
        return r.getIdentifier("splash_l", "drawable", LaunchApplication.getInstance().getPackageName());
    }

    @Override
    public CoreController.ProductType getProductType(Product2 product) {
        return CoreController.ProductType.AEB;
    }
}
