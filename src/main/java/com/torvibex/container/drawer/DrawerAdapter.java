/*
 * Adapts a list of DrawerItem groups, each holding its own children, to the drawer's
 * ExpandableListView, and helps other code find items by DrawerMenuItem kind and reveal them. Each
 * row's view comes from its item's type and is then filled by bind() with the item's title, the
 * shared branding and its optional icon. The controller passed in gives the activity for the
 * inflater and the list view that revealItem() expands and checks.
 */
package com.torvibex.container.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;

import java.util.List;

/**
 * Two-level list of the drawer: groups are the top items, children their sub-items.
 */
public class DrawerAdapter extends BaseExpandableListAdapter {
    private final NavDrawerController drawer;
    private final List<DrawerItem> items;
    private final LayoutInflater inflater;

    public DrawerAdapter(NavDrawerController drawer, List<DrawerItem> items) {
        this.drawer = drawer;
        this.items = items;
        this.inflater = LayoutInflater.from(drawer.activity);
    }

    public DrawerItem getItem(int groupPosition) {
        // Out-of-range positions, including negative ones, give null instead of throwing.
        return groupPosition < 0 || groupPosition >= items.size() ? null : items.get(groupPosition);
    }

    public DrawerItem getChildItem(int groupPosition, int childPosition) {
        // No bounds check, so positions outside the group or child lists throw from List.get.
        return items.get(groupPosition).children.get(childPosition);
    }

    /** Group position of the first top item of this kind, or -1. */
    public int indexOfItem(DrawerMenuItem type) {
        // Searches only top-level groups, in list order; children are never matched here.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    /** First item of this kind among groups and their children, or null. */
    public DrawerItem findItem(DrawerMenuItem type) {
        // Each group is tested before its own children, and the search goes only one level deep. A
        // match in group 0's children therefore wins over a match in group 1 itself.
        for (DrawerItem group : items) {
            if (group.type == type) {
                return group;
            }
            for (DrawerItem child : group.children) {
                if (child.type == type) {
                    return child;
                }
            }
        }
        return null;
    }

    public boolean hasItemOfType(DrawerMenuItem... types) {
        // True as soon as any given kind is found anywhere; with no kinds passed the loop is
        // skipped and the result is false.
        for (DrawerMenuItem type : types) {
            if (findItem(type) != null) {
                return true;
            }
        }
        return false;
    }

    /** Expands the group that holds the item and marks the item as the checked row. */
    public void revealItem(DrawerItem item) {
        // Groups are matched by identity, and children through indexOf, which falls back to
        // identity because DrawerItem does not override equals. An item in neither level leaves
        // the list untouched.
        for (int g = 0; g < items.size(); g++) {
            DrawerItem group = items.get(g);
            if (group == item) {
                drawer.listView.setItemChecked(drawer.listView.getFlatListPosition(
                        android.widget.ExpandableListView.getPackedPositionForGroup(g)), true);
                return;
            }
            int c = group.children.indexOf(item);
            if (c >= 0) {
                // Expands the group first so the child has a row in the flat list before its flat
                // position is looked up and checked.
                drawer.listView.expandGroup(g);
                drawer.listView.setItemChecked(drawer.listView.getFlatListPosition(
                        android.widget.ExpandableListView.getPackedPositionForChild(g, c)), true);
                return;
            }
        }
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return items.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getItem(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves, so they follow the current order of the lists.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        DrawerItem item = getItem(groupPosition);
        // The item's type inflates or reuses the row view; bind() then fills in what all kinds
        // share.
        View view = item.type.getGroupView(inflater, convertView, parent, item);
        bind(view, R.id.drawer_group_item_title, item);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DrawerItem item = getChildItem(groupPosition, childPosition);
        View view = item.type.getChildView(inflater, convertView, parent, item);
        bind(view, R.id.drawer_child_item_title, item);
        return view;
    }

    private void bind(View view, int titleId, DrawerItem item) {
        TextView titleView = (TextView) view.findViewById(titleId);
        if (titleView != null) {
            titleView.setText(item.getTitle());
            NavDrawerController.applyBranding(view, titleView, view.getContext());
        }
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        if (iconView != null) {
            Integer icon = item.getIcon();
            // Set in both directions because recycled rows may arrive with the icon hidden or
            // showing from an earlier item.
            iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
            if (icon != null) {
                iconView.setImageResource(icon);
            }
        }
    }
}
