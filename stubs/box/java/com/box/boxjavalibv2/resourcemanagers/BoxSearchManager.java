// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.LocalBoxAccount;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

public class BoxSearchManager extends BoxResourceManager {
    public BoxSearchManager(BoxAndroidClient client, LocalBoxAccount account) {
        super(client, account);
    }

    /** Items anywhere in the account whose name holds the query (ignoring case). */
    public BoxAndroidCollection search(String query, BoxDefaultRequestObject requestObject)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return account().search(query);
    }
}
