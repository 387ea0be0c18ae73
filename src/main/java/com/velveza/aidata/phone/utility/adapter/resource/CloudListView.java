/*
 * Keeps one field per row view, each with its own setter and getter, and does no lookups or checks
 * itself. A getter returns exactly what the matching setter last stored.
 */
package com.velveza.aidata.phone.utility.adapter.resource;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Holds the views of one server-list row, kept in the row's tag by CloudAdapter. A view stays null
 * until its setter runs.
 */
public class CloudListView {
    /**
     * Each field is written only by its setter and read only by its getter.
     */
    private RelativeLayout mServerLayout;
    private ImageView mImgLogo;
    private TextView mTxtUserName;
    private TextView mTxtDescription;
    private ImageView mImgLogout;
    private ImageView mImgWOL;
    private ImageView mImgAddAccount;

    public void setServerLayout(RelativeLayout _view) {
        mServerLayout = _view;
    }

    public RelativeLayout getServerLayout() {
        return mServerLayout;
    }

    /**
     * Getter names do not always match their setters: setImgLogo pairs with getLogo,
     * setTxtUserName with getUserName, setImgLogout with getLogout.
     */
    public void setImgLogo(ImageView _view) {
        mImgLogo = _view;
    }

    public ImageView getLogo() {
        return mImgLogo;
    }

    public void setTxtUserName(TextView _view) {
        mTxtUserName = _view;
    }

    public TextView getUserName() {
        return mTxtUserName;
    }

    public void setDescription(TextView _view) {
        mTxtDescription = _view;
    }

    public TextView getDescription() {
        return mTxtDescription;
    }

    public void setImgLogout(ImageView _view) {
        mImgLogout = _view;
    }

    public ImageView getLogout() {
        return mImgLogout;
    }

    public void setWOL(ImageView _view) {
        mImgWOL = _view;
    }

    public ImageView getWOL() {
        return mImgWOL;
    }

    public void setAddAccount(ImageView _view) {
        mImgAddAccount = _view;
    }

    public ImageView getAddAccount() {
        return mImgAddAccount;
    }
}
