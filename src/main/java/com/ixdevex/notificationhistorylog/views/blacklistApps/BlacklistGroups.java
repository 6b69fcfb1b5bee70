/*
 * Expandable-list group that holds a list of app models together with an icon, an all-selected
 * flag, a fixed index and a flag for whether its header is shown; the title and items go to the
 * ExpandableGroup superclass.
 */
package com.ixdevex.notificationhistorylog.views.blacklistApps;

import android.graphics.drawable.Drawable;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class BlacklistGroups extends ExpandableGroup<BlacklistedApplicationDetailsModel> {

    private Drawable icon;
    private boolean allSelected, showHeader;
    private int position;

    /**
     * allSelected is a boxed Boolean, so passing null throws NullPointerException on unboxing.
     */
    public BlacklistGroups(String title, List<BlacklistedApplicationDetailsModel> items, Drawable icon, Boolean allSelected, int position, boolean showHeader) {
        super(title, items);
        this.icon = icon;
        this.allSelected = allSelected;
        this.position = position;
        this.showHeader = showHeader;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getPosition() {
        return position;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }
}
