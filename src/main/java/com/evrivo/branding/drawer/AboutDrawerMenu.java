/*
 * Builds the same drawer as BaseDrawerMenu, with two changes: the manage row appears only in full
 * mode, and every software row carries one shared "about" string instead of a dictionary word.
 * BaseDrawerMenu.buildItems calls showsManageItem while building the list. It passes the download
 * state into addAboutItems, which calls getSoftwareItems, so these overrides change only those
 * parts of the layout.
 */
package com.evrivo.branding.drawer;

import android.text.TextUtils;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;

import java.util.ArrayList;
import java.util.List;

import static com.torvibex.container.drawer.DrawerMenuItem.*;

public class AboutDrawerMenu extends BaseDrawerMenu {

    public AboutDrawerMenu(NavDrawerActivity activity, View view) {
        super(activity, view);
    }

    /**
     * Lets BaseDrawerMenu.buildItems add the MY_DICTIONARIES_MANAGE row right after the product
     * entry only while the application runs in full mode.
     */
    @Override
    protected boolean showsManageItem() {
        return LaunchApplication.isFullMode();
    }

    @Override
    protected DrawerItem addAboutItems(BaseDownloadManager.DownloadState state, DrawerItem item) {
        // Software rows come first, ahead of help, acknowledgements and rating.
        item.addChildren(getSoftwareItems(state));

        item.addChild(new DrawerItem(INFO_HELP, null, activity.getString(R.string.help)))
            .addChild(new DrawerItem(INFO_ACKNOWLEDGEMENTS, null, ResourceUtils.getStringByName("drawer_acknowledgements")))
            .addChild(new DrawerItem(INFO_RATE_APP, null, activity.getString(R.string.rate_this_app)))
        ;

        // The brand web entry appears only when the catalog's getHelpUrl() value is non-empty; null
        // counts as empty here.
        if(!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpUrl()))
            item.addChild(new DrawerItem(INFO_ADDITIONAL_BRAND_WEB, null, BrandSpecs.getInstance().getMoreFromBrandText()));
        return item;
    }

    @Override
    protected List<DrawerItem> getSoftwareItems(BaseDownloadManager.DownloadState state) {
        List<DrawerItem> list = new ArrayList<DrawerItem>();
        // Since && binds tighter than ||, ASSETS alone qualifies, while DOWNLOADED also needs an
        // active session; any other state returns an empty list without touching the session.
        if (state == BaseDownloadManager.DownloadState.ASSETS
                || state == BaseDownloadManager.DownloadState.DOWNLOADED &&
                LaunchApplication.getInstance().isSessionActive()) {
            final Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionary();
            List<Integer> indexes = dictionary.getDictionarySet().getAdditionalInfoLists();
            if (!indexes.isEmpty()) {
                // Selecting the first additional-info list changes the session dictionary's
                // current list, and getWordCount then counts that list; with three words this adds
                // rows indexed 0, 1 and 2, all with the same title.
                dictionary.selectList(indexes.get(0));
                for (int index = 0; index < dictionary.getWordCount(); index++) {
                    list.add(new DrawerItem(INFO_SOFTWARE, null, ResourceUtils.getStringByName("about"), index));
                }
            }
        }
        return list;
    }
}
