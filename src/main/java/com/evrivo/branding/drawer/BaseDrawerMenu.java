/*
 * Builds the flat list of top-level drawer entries for a single-product app, with hook methods
 * that subclasses override to change parts of it. buildItems reads the one product from
 * ProductCatalog and asks BaseDownloadManager for the download state of its default item. That
 * state decides whether favorites and history appear, and through addAboutItems and
 * getSoftwareItems, which software rows sit under the info group. The showsManageItem and
 * addExtraItems hooks add nothing by default. Software rows are read from the session dictionary,
 * whose selected list is switched as a side effect of building the menu.
 */
package com.evrivo.branding.drawer;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.drawer.NavigationSelector;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;

import java.util.ArrayList;
import java.util.List;

import static com.torvibex.container.drawer.DrawerMenuItem.*;

public class BaseDrawerMenu extends NavDrawerController {

    public BaseDrawerMenu(NavDrawerActivity activity, View view) {
        super(activity, view);
    }

    /**
     * Default hook: no manage row; subclasses return true to add it right after the product entry.
     */
    protected boolean showsManageItem() {
        return false;
    }

    @Override
    protected ArrayList<DrawerItem> buildItems() {
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        final List<Product2> products = ProductCatalog.getInstance().getProducts2();
        // Zero products or two or more both end the build with IllegalStateException, so the
        // get(0) below always has an element.
        if (1 != products.size())
            throw new IllegalStateException("OLDAE must contains only one product");

        final Resources appResources = activity.getResources();
        final String packageName = activity.getPackageName();
        final Product2 product = products.get(0);
        // The product text is joined with an HTML line break, and the product itself is attached
        // as the item's tag.
        items.add(new DrawerItem(MY_DICTIONARIES_PRODUCT, product.getResourceId(appResources, packageName),
                product.getText("<br/>", true)).setTag(product));

        if (showsManageItem()) {
            items.add(new DrawerItem(MY_DICTIONARIES_MANAGE, R.drawable.drawer_manage, activity.getString(R.string.manage)));
        }

        // The state refers to the product's default item; only ASSETS and DOWNLOADED count as
        // usable content below.
        final BaseDownloadManager.DownloadState state = BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem());
        if (state == BaseDownloadManager.DownloadState.ASSETS || state == BaseDownloadManager.DownloadState.DOWNLOADED) {
            items.add(new DrawerItem(
                    FAVORITES,
                    R.drawable.drawer_favourites,
                    activity.getString(R.string.shdd_menu_favorites)
            ));
            items.add(new DrawerItem(
                    HISTORY,
                    R.drawable.drawer_history,
                    activity.getString(R.string.shdd_history)
            ));
        }


        // The info group is created first and then filled by addAboutItems using the same download
        // state.
        items.add(addAboutItems(state, new DrawerItem(
                INFO,
                R.drawable.drawer_info,
                activity.getString(R.string.drawer_info))));

        items.add(new DrawerItem(INFO_NEWS, R.drawable.drawer_news_icon, activity.getString(R.string.news_title)));
        items.add(new DrawerItem(SETTINGS, R.drawable.drawer_settings, activity.getString(R.string.drawer_settings)));

        // Runs last, so anything a subclass appends lands after news and settings.
        addExtraItems(items);
        return items;
    }

    /**
     * Child order is software rows, help, acknowledgements, rate app, then the brand web entry,
     * which needs a non-empty catalog help URL; TextUtils.isEmpty treats null as empty.
     */
    protected DrawerItem addAboutItems(BaseDownloadManager.DownloadState state, DrawerItem item) {
        item.addChildren(getSoftwareItems(state));

        item.addChild(new DrawerItem(INFO_HELP, null, activity.getString(R.string.help)))
                .addChild(new DrawerItem(INFO_ACKNOWLEDGEMENTS, null, ResourceUtils.getStringByName("drawer_acknowledgements")))
                .addChild(new DrawerItem(INFO_RATE_APP, null, activity.getString(R.string.rate_this_app)))
        ;

        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpUrl()))
            item.addChild(new DrawerItem(INFO_ADDITIONAL_BRAND_WEB, null, BrandSpecs.getInstance().getMoreFromBrandText()));
        return item;
    }

    protected List<DrawerItem> getSoftwareItems(BaseDownloadManager.DownloadState state) {
        List<DrawerItem> list = new ArrayList<DrawerItem>();
        // && binds tighter than ||: ASSETS always qualifies, DOWNLOADED only with an active
        // session, so getOrCreateSession runs only in those cases.
        if (state == BaseDownloadManager.DownloadState.ASSETS
                || state == BaseDownloadManager.DownloadState.DOWNLOADED &&
                LaunchApplication.getInstance().isSessionActive()) {
            final Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionary();
            List<Integer> indexes = dictionary.getDictionarySet().getAdditionalInfoLists();
            if (!indexes.isEmpty()) {
                // selectList switches the dictionary to the first additional-info list, and
                // getWordCount and getWord then read that list. This gives one row per word,
                // titled with the word and carrying its index; for example, two words give rows 0
                // and 1.
                dictionary.selectList(indexes.get(0));
                for (int index = 0; index < dictionary.getWordCount(); index++) {
                    list.add(new DrawerItem(INFO_SOFTWARE, null, dictionary.getWord(index), index));
                }
            }
        }
        return list;
    }

    protected void addExtraItems(ArrayList<DrawerItem> items) {
        // nothing to do
    }

    /**
     * Opening is allowed only when NavigationSelector.trySelect accepts this controller.
     */
    @Override
    protected boolean canOpen() {
        return NavigationSelector.trySelect(this);
    }

    @Override
    protected void updateHeader() {
        super.updateHeader();
    }
}
