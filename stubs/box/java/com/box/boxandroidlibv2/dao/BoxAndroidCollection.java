// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxItem;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of items: a folder's entries, search hits or an item's path collection. */
public class BoxAndroidCollection {
    private final ArrayList<BoxItem> mEntries;

    public BoxAndroidCollection(List<? extends BoxItem> entries) {
        mEntries = new ArrayList<BoxItem>(entries);
    }

    public ArrayList<BoxItem> getEntries() {
        return mEntries;
    }

    public int getTotalCount() {
        return mEntries.size();
    }
}
