/*
 * Holds one title string, set in the constructor and read through getTitle.
 */
package com.velveza.aidata.phone.utility.adapter.module;

public class MenuCategory {
    String mTitle;

    public MenuCategory(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

}
