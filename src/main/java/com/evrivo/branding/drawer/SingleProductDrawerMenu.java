/*
 * Drawer for a build whose catalog holds exactly one product, assembled directly in buildItems
 * instead of through the section builders. It lists the product, a study group whose games depend
 * on the current product's download state, history and favorites once the product's content is
 * present, and an info group. Labels come from string resources, some looked up by name at run
 * time. Whether the drawer may open is decided by NavigationSelector.
 */
package com.evrivo.branding.drawer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.drawer.NavigationSelector;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.List;

public class SingleProductDrawerMenu extends NavDrawerController {

    public SingleProductDrawerMenu(NavDrawerActivity activity, View rootView) {
        super(activity, rootView);
    }

    /**
     * Resolves a string by resource name in the activity's package. An unknown name gives id 0
     * from getIdentifier, and getString(0) then throws Resources.NotFoundException.
     */
    private String getStringResource(String name) {
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        return activity.getString(id);
    }

    @Override
    protected boolean canOpen() {
        return NavigationSelector.selectOrFallback(this);
    }

    @Override
    protected ArrayList<DrawerItem> buildItems() {
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();

        List<Product2> products = ProductCatalog.getInstance().getProducts2();
        // Any count other than one, including an empty catalog, throws IllegalStateException, so
        // no drawer is built for zero or several products.
        if (1 != products.size())
            throw new IllegalStateException("ExampleDict must contain only one product");
        Product2 product = products.get(0);

        items.add(new DrawerItem(DrawerMenuItem.MY_DICTIONARIES_PRODUCT, null,
                activity.getString(R.string.shdd_menu_dict)).setTag(product));

        DrawerItem study = new DrawerItem(DrawerMenuItem.STUDY, null, activity.getString(R.string.drawer_study));
        // Download state is read for LaunchApplication's current product, not for the catalog
        // product used below. Only DOWNLOADED counts here, whereas the history check also accepts
        // ASSETS.
        boolean downloaded = BaseDownloadManager.getInstance()
                .getStatus(LaunchApplication.getCurrentProduct(),
                        LaunchApplication.getCurrentProduct().getDictionary(false))
                .equals(BaseDownloadManager.DownloadState.DOWNLOADED);
        // Games come first, the flashcard entry always follows, and word of the day closes the
        // group. Without a download the study group holds only the flashcard entry.
        if (downloaded) {
            study.addChild(new DrawerItem(DrawerMenuItem.GAMES_HUNGMAN, null, getStringResource("drawer_hangman")));
            study.addChild(new DrawerItem(DrawerMenuItem.GAMES_WORDQUIZ, null, getStringResource("drawer_wordquiz")));
            study.addChild(new DrawerItem(DrawerMenuItem.GAMES_PICTUREQUIZ, null, getStringResource("drawer_picturequiz")));
        }
        study.addChild(new DrawerItem(DrawerMenuItem.FLASHCARD, null, activity.getString(R.string.drawer_flashcard)));
        if (downloaded)
            study.addChild(new DrawerItem(DrawerMenuItem.GAMES_WORD_OF_THE_DAY, null, getStringResource("drawer_wordofday_title")));
        items.add(study);

        BaseDownloadManager.DownloadState state = BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(false));
        // History and favorites need the product's dictionary to be either bundled as assets or
        // downloaded; any other state hides both.
        if (state == BaseDownloadManager.DownloadState.ASSETS || state == BaseDownloadManager.DownloadState.DOWNLOADED) {
            items.add(new DrawerItem(DrawerMenuItem.HISTORY, null, activity.getString(R.string.shdd_history)));
            items.add(new DrawerItem(DrawerMenuItem.FAVORITES, null, activity.getString(R.string.shdd_menu_favorites)));
        }

        // Info children come in a fixed order: software with the brand label, news, help, then
        // settings.
        DrawerItem info = new DrawerItem(DrawerMenuItem.INFO, null, activity.getString(R.string.drawer_info))
                .addChild(new DrawerItem(DrawerMenuItem.INFO_SOFTWARE, null, BrandSpecs.getInstance().getSoftwareLabel((Context) activity)))
                .addChild(new DrawerItem(DrawerMenuItem.INFO_NEWS, null, activity.getString(R.string.news_title)))
                .addChild(new DrawerItem(DrawerMenuItem.INFO_HELP, null, activity.getString(R.string.help)))
                .addChild(new DrawerItem(DrawerMenuItem.SETTINGS, null, activity.getString(R.string.settings)));
        // The brand web entry is shown only when getHelpUrl returns text; TextUtils also treats null
        // as empty.
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpUrl()))
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_ADDITIONAL_BRAND_WEB, null, BrandSpecs.getInstance().getMoreFromBrandText()));
        items.add(info);

        return items;
    }
}
