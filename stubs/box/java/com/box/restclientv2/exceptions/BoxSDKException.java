// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.restclientv2.exceptions;

/** Base of the replacement's checked Box errors. */
public class BoxSDKException extends Exception {
    public BoxSDKException(String message) {
        super(message);
    }

    public BoxSDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
