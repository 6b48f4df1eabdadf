package com.evrebex.liblink.setting;

/**
 * One cell of the settings grid: its icon, which also tells the item's kind, and its title.
 */
public class SettingItem {

    private final int iconRes;
    private final String title;

    public SettingItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
