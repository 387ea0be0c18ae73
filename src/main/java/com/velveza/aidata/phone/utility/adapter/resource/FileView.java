package com.velveza.aidata.phone.utility.adapter.resource;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Holds the views of one file row (list_item_files), kept in the row's tag so a recycled row is
 * filled without looking its views up again. A view stays null until its setter runs.
 */
public class FileView {
    private CheckBox mChkSelected;
    private ImageView mImgKind;
    private TextView mTxtName;
    private RelativeLayout mFileData;
    private TextView mTxtSize;
    private TextView mTxtDate;
    private LinearLayout mLayoutContent;

    public void setSelected(CheckBox _view) {
        mChkSelected = _view;
    }

    public CheckBox getCheckBox() {
        return mChkSelected;
    }

    public void setImgKind(ImageView _view) {
        mImgKind = _view;
    }

    public ImageView getImgKind() {
        return mImgKind;
    }

    public void setName(TextView _view) {
        mTxtName = _view;
    }

    public TextView getName() {
        return mTxtName;
    }

    public void setFileData(RelativeLayout _view) {
        mFileData = _view;
    }

    public RelativeLayout getFileData() {
        return mFileData;
    }

    public void setSize(TextView _view) {
        mTxtSize = _view;
    }

    public TextView getSize() {
        return mTxtSize;
    }

    public void setDate(TextView _view) {
        mTxtDate = _view;
    }

    public TextView getDate() {
        return mTxtDate;
    }

    public void setLayoutContent(LinearLayout _view) {
        mLayoutContent = _view;
    }

    public LinearLayout getLayoutContent() {
        return mLayoutContent;
    }
}
