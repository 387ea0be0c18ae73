// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.exceptions;

import com.box.restclientv2.exceptions.BoxSDKException;

/** The client has no OAuth data, or its access token is not the one the account issued. */
public class AuthFatalFailureException extends BoxSDKException {
    public AuthFatalFailureException(String message) {
        super(message);
    }
}
