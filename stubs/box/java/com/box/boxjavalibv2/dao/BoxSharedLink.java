// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.dao;

public class BoxSharedLink {
    private final String mUrl;

    public BoxSharedLink(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
