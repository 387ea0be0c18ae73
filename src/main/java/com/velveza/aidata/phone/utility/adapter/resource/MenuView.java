/*
 * Holds references to two TextViews, a category view and a title view, which are set and read back
 * through plain accessors. Nothing here creates or fills the views.
 */
package com.velveza.aidata.phone.utility.adapter.resource;

import android.widget.TextView;

public class MenuView {
    private TextView mTxtCategory;
    private TextView mTxtTitle;

    public void setCategoryView(TextView _view) {
        mTxtCategory = _view;
    }

    public TextView getCategoryView() {
        return mTxtCategory;
    }

    public void setTitleView(TextView _view) {
        mTxtTitle = _view;
    }

    public TextView getTitleView() {
        return mTxtTitle;
    }
}
