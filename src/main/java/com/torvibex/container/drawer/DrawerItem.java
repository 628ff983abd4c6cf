/*
 * One drawer row, holding a DrawerMenuItem kind, optional icon, title and flags, an untyped tag
 * and a mutable list of children. The title and icon fall back to the kind's own, computed from
 * the tag, when no override was given. The add methods return the item itself so groups can be
 * built in one chain.
 */
package com.torvibex.container.drawer;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the navigation drawer: its kind, optional icon/title overrides, a value (product,
 * filter...) and, for groups, its children.
 */
public class DrawerItem {
    public final DrawerMenuItem type;
    public final Integer icon;
    public final CharSequence title;
    public final Integer flags;
    /**
     * Final reference but a mutable list; an item with entries here acts as an expandable group.
     */
    public final List<DrawerItem> children = new ArrayList<>();
    private Object tag;

    public DrawerItem(DrawerMenuItem type) {
        this(type, null, null, null);
    }

    public DrawerItem(DrawerMenuItem type, Object tag) {
        this(type, null, null, null);
        // Set after delegating because the four-argument constructor has no tag parameter.
        this.tag = tag;
    }

    public DrawerItem(DrawerMenuItem type, Integer icon, CharSequence title) {
        this(type, icon, title, null);
    }

    public DrawerItem(DrawerMenuItem type, Integer icon, CharSequence title, Integer flags) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.flags = flags;
    }

    public Object getTag() {
        return tag;
    }

    public DrawerItem setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public DrawerItem addChild(DrawerItem child) {
        children.add(child);
        return this;
    }

    public DrawerItem addChild(int index, DrawerItem child) {
        // Throws if index is outside 0 to the current child count, as List.add does.
        children.add(index, child);
        return this;
    }

    public DrawerItem addChildren(List<DrawerItem> items) {
        children.addAll(items);
        return this;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public CharSequence getTitle() {
        // An explicit title wins, and only a null title defers to the kind, which receives the
        // tag.
        return title != null ? title : type.getTitle(tag);
    }

    public Integer getIcon() {
        return icon != null ? icon : type.getIcon(tag);
    }
}
