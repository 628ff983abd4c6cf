/*
 * Changes BaseDrawerMenu in three ways: the manage row appears only in full mode, the info group
 * is reordered when exactly two software rows exist, and upgrade and more-apps entries are
 * appended after settings through the addExtraItems hook. Software rows still come from the
 * inherited getSoftwareItems, titled with dictionary words.
 */
package com.evrivo.branding.drawer;

import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.DictionaryVendors.Store;

import java.util.ArrayList;
import java.util.List;

import static com.torvibex.container.drawer.DrawerMenuItem.*;

public class UpgradeDrawerMenu extends BaseDrawerMenu {

    public UpgradeDrawerMenu(NavDrawerActivity activity, View view) {
        super(activity, view);
    }

    @Override
    protected boolean showsManageItem() {
        return LaunchApplication.isFullMode();
    }

    @Override
    protected DrawerItem addAboutItems(BaseDownloadManager.DownloadState state, DrawerItem parent) {
        final List<DrawerItem> children = getSoftwareItems(state);
        // With exactly two software rows the order becomes second row, help, first row,
        // acknowledgements, rate app, and this path adds no brand web entry; any other count,
        // including zero, keeps the inherited order.
        if (children.size() == 2) {
            parent.addChild(children.get(1))
                    .addChild(new DrawerItem(INFO_HELP, null, activity.getString(R.string.help)))
                    .addChild(children.get(0))
                    .addChild(new DrawerItem(INFO_ACKNOWLEDGEMENTS, null, ResourceUtils.getStringByName("drawer_acknowledgements")))
                    .addChild(new DrawerItem(INFO_RATE_APP, null, activity.getString(R.string.rate_this_app)));
            return parent;
        } else {
            return super.addAboutItems(state, parent);
        }
    }

    @Override
    protected void addExtraItems(ArrayList<DrawerItem> items) {
        // The upgrade entry is added only in demo mode.
        if (LaunchApplication.isDemoMode()) {
            items.add(new DrawerItem(
                    INFO_OALD8_UPGRADE,
                    R.drawable.drawer_info_exclamation,
                    ResourceUtils.getStringByName("drawer_oald8_upgrade")));
        }
        // MORE_APPS is added when Store.GOOGLE_STORE equals Store.GOOGLE, and it carries no title
        // text.
        if (Store.GOOGLE_STORE.equals(Store.GOOGLE)) {
            items.add(new DrawerItem(MORE_APPS, R.drawable.drawer_info_more_apps, null));
        }
    }
}
