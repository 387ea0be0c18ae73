// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.requests.requestobjects;

/** A folder name and the id of the folder it goes in. */
public class BoxFolderRequestObject extends BoxDefaultRequestObject {
    private final String mName;
    private final String mParentId;

    private BoxFolderRequestObject(String name, String parentId) {
        mName = name;
        mParentId = parentId;
    }

    public static BoxFolderRequestObject createFolderRequestObject(String name, String parentId) {
        return new BoxFolderRequestObject(name, parentId);
    }

    public String getName() {
        return mName;
    }

    public String getParentId() {
        return mParentId;
    }
}
