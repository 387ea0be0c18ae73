// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.LocalBoxAccount;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;

/** Base of the managers: every request first checks the client's access token against the account. */
public abstract class BoxResourceManager {
    private final BoxAndroidClient mClient;
    private final LocalBoxAccount mAccount;

    protected BoxResourceManager(BoxAndroidClient client, LocalBoxAccount account) {
        mClient = client;
        mAccount = account;
    }

    protected LocalBoxAccount account() throws AuthFatalFailureException {
        if (!mClient.isAuthenticated()) {
            throw new AuthFatalFailureException("not signed in to the Box account");
        }
        return mAccount;
    }
}
