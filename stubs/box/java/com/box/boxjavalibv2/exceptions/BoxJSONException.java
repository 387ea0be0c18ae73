// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.exceptions;

import com.box.restclientv2.exceptions.BoxSDKException;

public class BoxJSONException extends BoxSDKException {
    public BoxJSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
