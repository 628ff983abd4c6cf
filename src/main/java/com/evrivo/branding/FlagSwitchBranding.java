/*
 * Supplies a brand whose action bar shows a two-flag direction switch, a dictionaries drawer menu,
 * HTML-table lists, and back or toggle icons chosen per activity type. Both drawer hooks route to
 * hasCustomActionBarIcon, which sets the icon and up indicator from the activity's class and its
 * position in the task. Translation is off for every word item, and a share screen can be finished
 * as soon as it opens.
 */
package com.evrivo.branding;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.ProductActivity;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.StartTranslateActivity;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.drawer.MyDictionariesMenu;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

/**
 * Specs with flag switch
 */
public class FlagSwitchBranding extends BrandSpecs {

    @Override
    public Drawable buildFlagSwitchDrawable(Dictionary dictionary, Resources resources) {
        // The resource must be a layer list: the cast fails for any other drawable type, and a
        // null result is rejected with an exception.
        LayerDrawable defaultSwitch = (LayerDrawable) resources.getDrawable(R.drawable.flags_switch_button);
        if (defaultSwitch == null) {
            throw new IllegalStateException("There should be LayerDrawable object");
        }
        // mutate gives this drawable its own state, so replacing layers does not alter other
        // drawables loaded from the same resource.
        LayerDrawable drawable = (LayerDrawable) defaultSwitch.mutate();
        // The badge built with true goes into the flag_to layer, and the one built with false goes
        // into flag_from.
        drawable.setDrawableByLayerId(R.id.flag_to, createDirectionBadge(resources, dictionary, true));
        drawable.setDrawableByLayerId(R.id.flag_from, createDirectionBadge(resources, dictionary, false));
        return drawable;
    }

    @Override
    public NavDrawerController createDrawerController(MainNavDrawerActivity activity, View rootView) {
        return new MyDictionariesMenu(activity, rootView);
    }

    @Override
    public void applyDrawerBranding(View hostView, ActionBarActivity activity) {
        // Called only for its action bar side effects; the returned flag is discarded.
        hasCustomActionBarIcon(activity);
    }

    @Override
    public void onNavDrawerAttached(View hostView, NavDrawerActivity activity) {
        hasCustomActionBarIcon(activity);
    }

    @Override
    public ListStyle getListStyle() {
        return ListStyle.AsHtmlTable;
    }

    @Override
    public int getMenuToggleId() {
        return ResourceUtils.getDrawableId("empty_toggle");
    }

    @Override
    public String getWebFontCss() {
        String s = ProductCatalog.getInstance().getAppName();
        // Turns each $BREAK_LINE$ marker into a line break and keeps each <-> arrow from wrapping,
        // so "A$BREAK_LINE$B <-> C" becomes "A<br>B <nobr><-></nobr> C".
        s =  s.replaceAll("\\$BREAK_LINE\\$", "<br>");
        s =  s.replaceAll("<->", "<nobr><-></nobr>");
        return s;
    }

    @Override
    public boolean hasCustomActionBarIcon(ActionBarActivity activity) {
        boolean customtitle = false;
        // Child-drawer activities and any activity that is not its task root get an icon here.
        // Word and catalog screens show the drawer toggle; all others get a back arrow with a
        // transparent up indicator and an adjusted home margin.
        if (activity instanceof ChildDrawerActivity || !activity.isTaskRoot()) {
            if (activity instanceof WordsActivity) {
                setBackIcon(activity, R.drawable.ic_drawer_toggle);
            } else if (activity instanceof CatalogoActivity) {
                setBackIcon(activity, R.drawable.ic_drawer_toggle);
            } else {
                setBackIcon(activity, R.drawable.appbar_back);
                activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.transparent);
                View homeView = activity.findViewById(android.R.id.home);
                AppUtils.applyHomeMargin(homeView, activity);
            }
            customtitle = true;
        }
        // These checks are not exclusive, so a later branch replaces the icon set above; a product
        // activity that is not task root ends with the empty toggle.
        if (activity instanceof ProductActivity) {
            setBackIcon(activity, R.drawable.empty_toggle);
            activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.transparent);
            customtitle = true;
        }
        // Share and start-translate screens also turn on the up affordance explicitly, even when
        // they are task root.
        if (activity instanceof ShareActivity || activity instanceof StartTranslateActivity) {
            setBackIcon(activity, R.drawable.appbar_back);
            activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.transparent);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            View homeView = activity.findViewById(android.R.id.home);
            AppUtils.applyHomeMargin(homeView, activity);
            customtitle = true;
        }
        // True when at least one branch above set the icon.
        return customtitle;
    }


    @Override
    public boolean canOpenOnStart(ActionBarActivity activity, boolean finishShare) {
        // A share activity is finished when finishShare is set, yet the method still reports true
        // in every case.
        if (finishShare && activity instanceof ShareActivity) {
            activity.finish();
        }
        return true;
    }

    @Override
    public int getSnackbarActionColor(Resources resources) {
        return resources.getColor(R.color.fc_gray);
    }

    @Override
    public boolean hasCustomTitle() {
        return true;
    }

    @Override
    public boolean isTranslatable(WordItem wordItem, CoreController coreController) {
        return false;
    }

    private void setBackIcon(ActionBarActivity activity, int drawable) {
        // An id of -1 clears the icon by passing null.
        Drawable dr = drawable == -1 ? null : ResourceUtils.loadBitmapDrawable(activity.getResources(), drawable);
        activity.getSupportActionBar().setIcon(dr);
    }

    @Override
    public boolean isBackToggleEnabled() {
        return false;
    }

    @Override
    public boolean showsDrawer() {
        return true;
    }
}
