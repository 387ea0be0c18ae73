// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.dao;

import com.box.boxandroidlibv2.dao.BoxAndroidCollection;

import java.util.Date;

public class BoxFolder extends BoxItem {
    public BoxFolder(String id, String name, Double size, Date modifiedAt,
            BoxAndroidCollection pathCollection, BoxSharedLink sharedLink) {
        super(id, name, size, modifiedAt, pathCollection, sharedLink);
    }
}
