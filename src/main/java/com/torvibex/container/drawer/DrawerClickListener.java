/*
 * Handles taps on the drawer's expandable list. A group with children is left to the list's own
 * expand/collapse handling, and any other group or child becomes the controller's current item and
 * has its type's select() run. If the drawer is open, that action is parked as a Runnable in the
 * list view's tag and the drawer is closed; otherwise it runs at once. Expand and collapse events
 * are passed on to NavigationSelector with the group's item.
 */
package com.torvibex.container.drawer;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Taps on the drawer list: a group with children opens or closes, any other row runs its item's
 * action after the drawer has closed.
 */
public class DrawerClickListener implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnChildClickListener {
    private final NavDrawerController drawer;
    private final ExpandableListView listView;
    private final DrawerAdapter adapter;

    public DrawerClickListener(NavDrawerController drawer, ExpandableListView listView, DrawerAdapter adapter) {
        this.drawer = drawer;
        this.listView = listView;
        this.adapter = adapter;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        DrawerItem item = adapter.getItem(groupPosition);
        if (item.hasChildren()) {
            // Returning false lets ExpandableListView do its default expand or collapse; returning
            // true below consumes the click.
            return false;
        }
        select(item);
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        select(adapter.getChildItem(groupPosition, childPosition));
        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        NavigationSelector.updateExpandedGroup(true, adapter.getItem(groupPosition));
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        NavigationSelector.updateExpandedGroup(false, adapter.getItem(groupPosition));
    }

    private void select(final DrawerItem item) {
        // Set before the action runs or is deferred, so the controller already knows the choice
        // while the drawer is closing.
        drawer.currentItem = item;
        if (drawer.isDrawerOpen()) {
            // run once the drawer has closed (see NavDrawerController's close callback)
            listView.setTag(new Runnable() {
                @Override
                public void run() {
                    item.type.select(drawer, item);
                }
            });
            drawer.drawerLayout.closeDrawers();
        } else {
            item.type.select(drawer, item);
        }
    }
}
