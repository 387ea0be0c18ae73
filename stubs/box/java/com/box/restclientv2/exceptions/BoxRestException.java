// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.restclientv2.exceptions;

/** A request could not be made or its bytes could not be moved (bad request object, I/O on the account folder). */
public class BoxRestException extends BoxSDKException {
    public BoxRestException(String message) {
        super(message);
    }

    public BoxRestException(String message, Throwable cause) {
        super(message, cause);
    }
}
