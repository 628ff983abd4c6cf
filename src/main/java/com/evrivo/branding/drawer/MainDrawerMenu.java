/*
 * Assembles the drawer for a single-product subscription app as a sequence of groups and styles
 * every row with contrasting colors. buildItems adds, in order, the product entry, favorites,
 * history, a did-you-know entry, an extras group and a settings group. Each comes from its own
 * build method, so subclasses such as ExtrasDrawerMenu can replace one slot. The adapter from
 * createAdapter takes each group and child view after the base DrawerAdapter builds it, then
 * replaces the background with a state drawable and the title color with a fixed text color.
 * BrandSpecs titles 0, 1 and 2 go to the did-you-know entry, the extras group and the settings
 * group.
 */
package com.evrivo.branding.drawer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.SubscriptionDrawer;
import com.torvibex.container.drawer.DrawerAdapter;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.CambridgeBranding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static com.torvibex.container.drawer.DrawerMenuItem.*;

public class MainDrawerMenu extends SubscriptionDrawer {

    public MainDrawerMenu(NavDrawerActivity activity, View view) {
        super(activity, view);
    }

    @Override
    protected DrawerAdapter createAdapter() {
        // color contrasted items (for children and for group items)
        return new DrawerAdapter(this, buildItems()) {
            // The background comes from the color resource passed as itemType, wrapped in a state
            // background by CambridgeBranding.ListItemStyle, and the text color is looked up by
            // name on each call. When the title view is absent from the row layout only the
            // background changes.
            private void applyItemStyle(View rootView, TextView titleView, int itemType) {
                // bkgrnd
                Drawable background = CambridgeBranding.ListItemStyle
                        .createStateBackground(ResourceUtils.getColor(itemType));
                int foreground = ResourceUtils.getColorByName("cambridge_text_def_color");
                rootView.setBackgroundDrawable(background);
                if(titleView != null)
                    titleView.setTextColor(foreground);
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
                // Styling runs after super on every bind, so recycled convertViews are restyled as
                // well.
                View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                applyItemStyle(view, (TextView) view.findViewById(R.id.drawer_child_item_title),
                        childColorRes(getChildItem(groupPosition, childPosition)));
                return view;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                applyItemStyle(view, (TextView) view.findViewById(R.id.drawer_group_item_title),
                        groupColorRes(getItem(groupPosition)));
                return view;
            }
        };
    }

    // Groups take the toolbar color and children the list background, so the two levels contrast.
    private int groupColorRes(DrawerItem item) {
        return R.color.item_bg_toolbar_default;
    }

    /**
     * The item argument is ignored, as in groupColorRes, so every child row gets the same color.
     */
    private int childColorRes(DrawerItem item) {
        return R.color.word_list_background;
    }

    @Override
    protected ArrayList<DrawerItem> buildItems() {
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();

        // The order of these calls is the top-to-bottom order in the drawer.
        items.addAll(buildMyDictionaries());
        items.addAll(buildFavoritesItems());
        items.addAll(buildHistoryItems());

        items.addAll(buildDidYouKnowItems());
        items.addAll(buildBottomItems());
        items.addAll(buildSettingsItems());
        return items;
    }

    @Override
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        // The product text is joined with an HTML line break and the product is set as the tag, as
        // in BaseDrawerMenu.
        Product2 product = getSingleProduct();
        String packageName = LaunchApplication.getInstance().getPackageName();
        items.add(new DrawerItem(MY_DICTIONARIES_PRODUCT,
                product.getResourceId(LaunchApplication.getAppResources(), packageName),
                product.getText("<br/>", true)
        ).setTag(product));
        return items;
    }

    /**
     * These four hooks return the inherited rootItems unchanged; buildItems here never calls them,
     * so they add nothing to this drawer's list.
     */
    @Override
    protected Collection<? extends DrawerItem> buildStudyItems() {
        return rootItems; // do not de anything
    }

    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        return rootItems; // do not de anything
    }

    @Override
    protected Collection<? extends DrawerItem> buildIvsLoginItems() {
        return rootItems; // do not de anything
    }

    /**
     * serial detect possibility
     */
    @Override
    protected Collection<? extends DrawerItem> buildSerialItems() {
        return rootItems; // do not de anything
    }

    @Override
    protected Collection<? extends DrawerItem> buildHistoryItems() {
        return Arrays.asList(
                new DrawerItem(HISTORY));
    }

    @Override
    protected Collection<? extends DrawerItem> buildFavoritesItems() {
        return Arrays.asList(
                new DrawerItem(FAVORITES));
    }

    @Override
    protected Collection<? extends DrawerItem> buildBottomItems() {
        DrawerItem item = new DrawerItem(EXTRAS);
        item.addChild(new DrawerItem(FLASHCARD, null, null));
        item.addChild(new DrawerItem(INFO_NEWS, null, null));
        // Index 1 pairs this row with the second BrandSpecs title.
        item.addChild(new DrawerItem(WISSENSWERTES, null, BrandSpecs.getInstance().getTitleAt(1, null), 1));
        return Arrays.asList(item);
    }

    @Override
    protected Collection<? extends DrawerItem> buildDidYouKnowItems() {
        // The icon is looked up by name; title and index 0 select the first BrandSpecs title.
        final Integer iconId = ResourceUtils.getDrawableId("drawer_symbols");
        return Arrays.asList(
                new DrawerItem(WISSENSWERTES, iconId, BrandSpecs.getInstance().getTitleAt(0, null), 0));
    }

    @Override
    protected Collection<? extends DrawerItem> buildSettingsItems() {
        Product2 product = getSingleProduct();
        final DrawerItem item = new DrawerItem(SETTINGS_SECTION, R.drawable.drawer_settings,
                ResourceUtils.getStringByName("drawer_settings_section"));
        // Conditional rows come first: serial lookup only when the catalog needs a text serial,
        // manage only when canManageDictionary allows it, restore only when the product is not
        // available locally.
        if(ProductCatalog.getInstance().needsTextSerial())
            item.addChild(new DrawerItem(FIND_DICTIONARY_SERIAL, null,
                    FIND_DICTIONARY_SERIAL.getTitle(new Object[]{null})));
        if(canManageDictionary(product))
            item.addChild(new DrawerItem(MY_DICTIONARY_MANAGE, null, null));
        if(!product.isAvailableLocally())
            item.addChild(new DrawerItem(MY_DICTIONARIES_RESTORE));
        item.addChild(new DrawerItem(SETTINGS, null, null));
        item.addChild(new DrawerItem(INFO_HELP, null, null));
        // Index 2 keeps this row apart from the did-you-know and extras entries, which use indexes
        // 0 and 1.
        item.addChild(new DrawerItem(WISSENSWERTES, null, BrandSpecs.getInstance().getTitleAt(2, null), 2));
        item.addChild(new DrawerItem(INFO_ADDITIONAL_BRAND_WEB, null, ResourceUtils.getStringByName("privacy_policy")));
        item.addChild(new DrawerItem(INFO_REPORT_PROBLEM, null, ResourceUtils.getString(R.string.report_problem)));
        item.addChild(new DrawerItem(INFO_RATE_APP, null, ResourceUtils.getString(R.string.provide_feedback)));
        return Arrays.asList(item);
    }
}
