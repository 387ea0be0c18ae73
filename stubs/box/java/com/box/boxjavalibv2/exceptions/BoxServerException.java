// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.exceptions;

import com.box.restclientv2.exceptions.BoxSDKException;

/** The account refused the request: 404 for an unknown id, 409 for a name already in use, 400 for a bad name or target. */
public class BoxServerException extends BoxSDKException {
    private final int mStatusCode;

    public BoxServerException(String message, int statusCode) {
        super(message + " (" + statusCode + ")");
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
