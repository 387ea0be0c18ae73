package com.velveza.aidata.phone.utility.adapter.module;

import java.io.Serializable;

/**
 * One entry of an archive on the NAS, as listed for a partial extraction. The values are the
 * server's text (size in bytes, "D" attributes for a folder, "+" when encrypted).
 */
public class ExtractionFile implements Serializable {

    private boolean mChecked;
    private String mAttributes;
    private String mDate;
    private String mEncrypted;
    private String mFileName;
    private String mMethod;
    private String mPackedsize;
    private String mSize;
    private String mText;

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public String getAttributes() {
        return mAttributes;
    }

    public void setAttributes(String attributes) {
        mAttributes = attributes;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getEncrypted() {
        return mEncrypted;
    }

    public void setEncrypted(String encrypted) {
        mEncrypted = encrypted;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getPackedsize() {
        return mPackedsize;
    }

    public void setPackedsize(String packedsize) {
        mPackedsize = packedsize;
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        mSize = size;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    /** A folder entry ("D" in the attributes). */
    public boolean isFolder() {
        return mAttributes != null && mAttributes.contains("D");
    }
}
