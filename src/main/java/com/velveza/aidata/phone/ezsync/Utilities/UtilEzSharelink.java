package com.velveza.aidata.phone.ezsync.Utilities;

import com.velveza.aidata.phone.ezsync.model.EzSyncFile;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The EzSync items the share link screen makes links for: the EzSync screen sets them before it
 * opens CreateShareLink, which copies them.
 */
public class UtilEzSharelink {
    private static UtilEzSharelink sInstance;

    private final ArrayList<EzSyncFile> mShareList = new ArrayList<EzSyncFile>();

    public static synchronized UtilEzSharelink getInstance() {
        if (sInstance == null) {
            sInstance = new UtilEzSharelink();
        }
        return sInstance;
    }

    public void setShareList(Collection<? extends EzSyncFile> files) {
        mShareList.clear();
        mShareList.addAll(files);
    }

    public ArrayList<EzSyncFile> getShareList() {
        return mShareList;
    }
}
