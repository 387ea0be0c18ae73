// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxandroidlibv2;

import android.content.Context;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.resourcemanagers.BoxFilesManager;
import com.box.boxjavalibv2.resourcemanagers.BoxFoldersManager;
import com.box.boxjavalibv2.resourcemanagers.BoxSearchManager;

/**
 * A client of the Box account, which here is the local folder of {@link LocalBoxAccount}. Requests
 * work once {@link #authenticate} has been given tokens the account issued.
 */
public class BoxAndroidClient {
    private final LocalBoxAccount mAccount;
    private BoxAndroidOAuthData mAuthData;
    private final BoxFoldersManager mFoldersManager;
    private final BoxFilesManager mFilesManager;
    private final BoxSearchManager mSearchManager;

    public BoxAndroidClient(String clientId, String clientSecret, Context context) {
        mAccount = LocalBoxAccount.get(context);
        mFoldersManager = new BoxFoldersManager(this, mAccount);
        mFilesManager = new BoxFilesManager(this, mAccount);
        mSearchManager = new BoxSearchManager(this, mAccount);
    }

    public void authenticate(BoxAndroidOAuthData authData) {
        mAuthData = authData;
    }

    public BoxAndroidOAuthData getAuthData() {
        return mAuthData;
    }

    /** True when the client holds the access token the account issued last. */
    public boolean isAuthenticated() {
        return mAuthData != null && mAccount.isValidToken(mAuthData.getAccessToken());
    }

    public BoxFoldersManager getFoldersManager() {
        return mFoldersManager;
    }

    public BoxFilesManager getFilesManager() {
        return mFilesManager;
    }

    public BoxSearchManager getSearchManager() {
        return mSearchManager;
    }
}
