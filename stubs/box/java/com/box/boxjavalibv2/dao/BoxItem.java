// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.dao;

import com.box.boxandroidlibv2.dao.BoxAndroidCollection;

import java.util.Date;

/** One file or folder of the account as a listing, search or lookup returns it. */
public abstract class BoxItem {
    private final String mId;
    private final String mName;
    private final Double mSize;
    private final Date mModifiedAt;
    private final BoxAndroidCollection mPathCollection;
    private final BoxSharedLink mSharedLink;

    protected BoxItem(String id, String name, Double size, Date modifiedAt,
            BoxAndroidCollection pathCollection, BoxSharedLink sharedLink) {
        mId = id;
        mName = name;
        mSize = size;
        mModifiedAt = modifiedAt;
        mPathCollection = pathCollection;
        mSharedLink = sharedLink;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** Bytes; for a folder, the bytes of everything inside it. */
    public Double getSize() {
        return mSize;
    }

    public Date getModifiedAt() {
        return mModifiedAt;
    }

    /** The folders from the root ("All Files", id "0") down to this item's parent. */
    public BoxAndroidCollection getPathCollection() {
        return mPathCollection;
    }

    /** Null until a shared link is made for the item. */
    public BoxSharedLink getSharedLink() {
        return mSharedLink;
    }
}
