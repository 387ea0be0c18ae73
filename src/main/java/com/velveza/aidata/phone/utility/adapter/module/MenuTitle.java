/*
 * Pairs a title with an icon resource id. Both are set in the constructor and have no setters.
 */
package com.velveza.aidata.phone.utility.adapter.module;

public class MenuTitle {
    private String mTitle;
    private int mIconRes;

    public MenuTitle(String _title, int _iconRes) {
        this.mTitle = _title;
        this.mIconRes = _iconRes;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconRes() {
        return mIconRes;
    }
}
