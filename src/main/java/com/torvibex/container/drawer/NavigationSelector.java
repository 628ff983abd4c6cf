/*
 * Keeps the navigation drawer's highlighted entry and expanded groups in step with the screen the
 * hosting activity reports. Each select method casts the drawer's activity to DrawerHost to read
 * the current DrawerMenuItem type and resolves it to a DrawerItem through the adapter. On success
 * it stores that item in drawer.currentItem, calls revealItem on it, and usually returns true. A
 * null type clears currentItem and returns false. The expanded-group set is static, so it is
 * shared by every drawer instance in the process.
 */
package com.torvibex.container.drawer;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.torvibex.container.DialogFactory;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.HashSet;

public class NavigationSelector {
    /**
     * Holds the menu types of groups the user left open, so a rebuilt drawer can reopen them
     * through expandSelectedGroups.
     */
    private static final HashSet<DrawerMenuItem> expandedGroups = new HashSet<DrawerMenuItem>();

    /**
     * Walks the enum in declaration order and expands each remembered group that the adapter
     * currently contains.
     */
    static void expandSelectedGroups(NavDrawerController drawer) {
        for (DrawerMenuItem type : DrawerMenuItem.values()) {
            if (expandedGroups.contains(type)) {
                final int position = drawer.adapter.indexOfItem(type);
                // Only positions above zero are expanded, so a type the adapter lacks (negative
                // index) and a group at index 0 are both left as they are.
                if (position > 0) {
                    drawer.listView.expandGroup(position);
                }
            }
        }
    }

    /**
     * Records or forgets a group's type when its expansion changes; being a set, repeated adds or
     * removes of the same type have no further effect.
     */
    static void updateExpandedGroup(boolean expanded, DrawerItem groupItem) {
        if (expanded) {
            expandedGroups.add(groupItem.type);
        } else {
            expandedGroups.remove(groupItem.type);
        }
    }

    /**
     * Picks the drawer item that matches the activity's current state rather than just its type,
     * descending into group children where needed.
     */
    protected static boolean selectByState(NavDrawerController drawer) {
        // select the correct nav menu item based on current fragment shown
        DrawerMenuItem type = ((NavDrawerController.DrawerHost) drawer.activity).getItemType();

        DrawerItem child = null;
        if (type == null) {
            drawer.currentItem = null;
            return false;
        }
        switch (type) {
            case MY_DICTIONARIES:
                int p = drawer.adapter.indexOfItem(type);
                child = drawer.adapter.getItem(p);
                break;
            case MY_DICTIONARIES_PRODUCT:
            case SPELLING_GAME_AS_PRODUCT:{
                // Looks for the child of the MY_DICTIONARIES group whose tag equals the current
                // product; if none matches, child stays null and the method returns false without
                // changing currentItem.
                Product2 product= LaunchApplication.getCurrentProduct();
                p = drawer.adapter.indexOfItem(DrawerMenuItem.MY_DICTIONARIES);
                DrawerItem group = drawer.adapter.getItem(p);
                for (int i = 0, n = group.children.size(); i < n; i++) {
                    Object prod= group.children.get(i).getTag();
                    if(product.equals(prod)){
                        child = drawer.adapter.getChildItem(p,i);
                        break;
                    }
                }
                break;
            }
            case FIND_DICTIONARY_STATE:
                // When allInAppOrFullPack is true, nothing is resolved, so the method falls
                // through with child null and returns false.
                if (!ProductCatalog.allInAppOrFullPack()) {
                    if (BrandSpecs.getInstance().showFindDictionaryStates()) {
                        FilterManager.FilterKind filter = FilterManager.getInstance().getFilter();
                        p = drawer.adapter.indexOfItem(DrawerMenuItem.FIND_DICTIONARY);
                        DrawerItem group = drawer.adapter.getItem(p);

                        // Selects the child whose tag equals the active filter kind, so the
                        // highlighted state follows the catalog filter.
                        for (int i = 0, n = group.children.size(); i < n; i++) {
                            if(filter.equals(group.children.get(i).getTag()) ){
                                child = drawer.adapter.getChildItem(p,i);
                                break;
                            }
                        }

                    } else {
                        // Selects the FIND_DICTIONARY group itself; this still sets and reveals
                        // the item, yet returns false.
                        child = drawer.adapter.getItem(drawer.adapter.indexOfItem(DrawerMenuItem.FIND_DICTIONARY));
                        drawer.currentItem = child;
                        drawer.adapter.revealItem(child);
                        return false;
                    }
                }

                break;
            // These types highlight their own top-level item but also report false, even though a
            // selection was made.
            case WISSENSWERTES:
            case SETTINGS:
                p = drawer.adapter.indexOfItem(type);
                child = drawer.adapter.getItem(p);
                drawer.currentItem = child;
                drawer.adapter.revealItem(child);
                return false;
            default:
                child = drawer.adapter.findItem(type);
                break;
        }

        // True is returned only when this fall-through path resolved an item.
        if(child==null){
            return false;
        }else {
            drawer. currentItem = child;
            drawer.adapter.revealItem(child);
            return true;
        }


    }

    /**
     * Returns false up front when the adapter cannot find the type at all, so the switch below
     * never runs for missing entries.
     */
    public static boolean selectDefault(NavDrawerController drawer) {
        DrawerMenuItem type = ((NavDrawerController.DrawerHost) drawer.activity).getItemType();

        DrawerItem drawerItem = null;
        if (type == null || drawer.adapter.findItem(type) == null) {
            drawer.currentItem = null;
            return false;
        }
        switch (type) {
            case MY_DICTIONARIES_PRODUCT:
            // Both types resolve to the item at the type's own index rather than through a search.
            case MY_DICTIONARIES_MANAGE:
                int p = drawer.adapter.indexOfItem(type);
                drawerItem = drawer.adapter.getItem(p);
                break;
            default:
                drawerItem = drawer.adapter.findItem(type);
                break;
        }
        if(drawerItem==null){
            return false;
        }else {
            drawer.currentItem = drawerItem;
            drawer.adapter.revealItem(drawerItem);
            return true;
        }
    }


    /**
     * Selects the item at the type's own index for these three types and returns true; every other
     * type is handled by selectByState.
     */
    public static boolean selectOrFallback(NavDrawerController drawer) {
        DrawerMenuItem type = ((NavDrawerController.DrawerHost) drawer.activity).getItemType();

        if (type == null ) {
            drawer.currentItem = null;
            return false;
        }

        switch (type) {
            case MY_DICTIONARIES_PRODUCT://всегда продукт - ничего ае нужно
            case HISTORY:
            case FAVORITES:
                int p = drawer.adapter.indexOfItem(type);
                DrawerItem child = drawer.adapter.getItem(p);
                drawer.currentItem = child;
                drawer.adapter.revealItem(child);
                return true;
            default:
                return selectByState (drawer);

        }
    }

    /**
     * Does nothing while a purchased dialog is showing and returns false without touching
     * currentItem.
     */
    public static boolean trySelect(NavDrawerController drawer) {
        if (DialogFactory.hasPurchasedDialog((FragmentActivity) drawer.activity)) {
            return false;
        }

        DrawerMenuItem type = ((NavDrawerController.DrawerHost) drawer.activity).getItemType();
        if (type == null  ) {
            drawer.currentItem = null;
            return false;
        }


        DrawerItem child = null;
        try {
            switch (type) {
                case MY_DICTIONARIES_PRODUCT://всегда продукт - ничего ае нужно

                case MY_DICTIONARIES_MANAGE:
                case INFO_NEWS:

                    int g = drawer.adapter.indexOfItem(type);
                    // A missing group is turned into an exception, so both failure paths share the
                    // single catch below, which logs and returns false.
                    if (g < 0) throw new IllegalStateException("Group position < 0");
                    child = drawer.adapter.getItem(g);
                    drawer.currentItem = child;
                    drawer.adapter.revealItem(child);
                    break;
                default://findstate
                    child = drawer.adapter.findItem(type);
                    // Typed as findstate: any other type must be found by search, otherwise the
                    // same exception path is taken.
                    if (child == null) throw new IllegalStateException("ChildItem == null");
                    drawer.currentItem = child;
                    drawer.adapter.revealItem(child);
                    break;
            }

        } catch (IllegalStateException e) {
            // Logs the type together with the activity and adapter so the failing lookup can be
            // traced.
            Log.e("shdd", "Select.trySelectOLDAE; type:" + type.toString() + " d.activity:" + drawer.activity.toString() + " d.adapter:" + drawer.adapter.toString());
            e.printStackTrace();
            return false;
        }

        return true;

    }
}
