/*
 * Stand-in for the group model of an expandable RecyclerView library that the registries this
 * build uses do not serve: a titled list of child items, as views/blacklistApps/BlacklistGroups
 * extends it.
 */
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableGroup<T> {

    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }

    /** The number of child items; 0 when the list is null. */
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
