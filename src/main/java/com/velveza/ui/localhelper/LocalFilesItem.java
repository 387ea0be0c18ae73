package com.velveza.ui.localhelper;

/**
 * One local folder in LocalExplorer's list: its name and its absolute path.
 */
public class LocalFilesItem {
    private String mName;
    private String mPath;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }
}
