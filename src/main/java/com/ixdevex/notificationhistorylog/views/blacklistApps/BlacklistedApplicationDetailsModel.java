/*
 * Holds one app's label, package name, selected (blacklisted) state and icon for the blacklist
 * screen, and can be written to a Parcel. Only the two strings and the selected flag are parceled,
 * with selected stored as 1 or 0. The icon is not parceled, so a model recreated from a Parcel has
 * a null icon.
 */
package com.ixdevex.notificationhistorylog.views.blacklistApps;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class BlacklistedApplicationDetailsModel implements Parcelable {

    public static final Creator<BlacklistedApplicationDetailsModel> CREATOR = new Creator<BlacklistedApplicationDetailsModel>() {
        @Override
        public BlacklistedApplicationDetailsModel createFromParcel(Parcel in) {
            return new BlacklistedApplicationDetailsModel(in);
        }

        @Override
        public BlacklistedApplicationDetailsModel[] newArray(int size) {
            return new BlacklistedApplicationDetailsModel[size];
        }
    };
    private String appName;
    private String packageName;
    private boolean selected;
    private Drawable icon;

    /**
     * Leaves every field null or false.
     */
    public BlacklistedApplicationDetailsModel() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so changing one order without
     * the other would swap the name and package values.
     */
    protected BlacklistedApplicationDetailsModel(Parcel in) {
        this.appName = in.readString();
        this.packageName = in.readString();
        this.selected = in.readInt() == 1;
    }

    public BlacklistedApplicationDetailsModel(String appName, String packageName, boolean selected, Drawable icon) {
        this.appName = appName;
        this.packageName = packageName;
        this.selected = selected;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(packageName);
        dest.writeInt(this.selected ? 1 : 0);
    }
}
